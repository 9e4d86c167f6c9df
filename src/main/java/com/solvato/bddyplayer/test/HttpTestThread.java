/*
 * Runs the whole hash-to-link chain for one fixed torrent info hash and only logs each stage. It
 * fetches the torrent's sub-file list as JSON. When there is exactly one sub-file, it turns that
 * file's index and size into a file hash through getRealHash. It then asks the offline-download
 * endpoint for com_url and com_cookie and logs the Content-Length that each mirror reports for the
 * derived link. Nothing is returned or stored, and any exception in parsing or lookup ends the run
 * with a stack trace.
 */
package com.solvato.bddyplayer.test;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvato.bddyplayer.utils.HttpUtil;
import com.solvato.bddyplayer.utils.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpTestThread implements Runnable {
	private static final String urls[] = { "http://xfxa.ctfs.ftn.qq.com",
			" http://xfsh.ctfs.ftn.qq.com", "http://xfcd.ctfs.ftn.qq.com",
			"http://xa.ctfs.ftn.qq.com", "http://xa.btfs.ftn.qq.com",
			"http://tj.ctfs.ftn.qq.com", "http://szmail.tfs.ftn.qq.com",
			"http://sz.ctfs.ftn.qq.com", "http://sh.ctfs.ftn.qq.com",
			"http://sh.btfs.ftn.qq.com", "http://hz.ftn.qq.com",
			"http://cd.ctfs.ftn.qq.com", "http://xg.ctfs.ftn.qq.com",
			"http://xflx.xabtfs.ftn.qq.com", "http://xflx.hz.ftn.qq.com",
			"http://sh.yun.ftn.qq.com", "http://1.dc.ftn.qq.com",
			"http://nj.disk.ftn.qq.com", "http://xasrc.ctfs.ftn.qq.com",
			"http://cd-btfs.yunup.ftn.qq.com", "http://xflx.store.cd.qq.com",
			"http://xflx.sz.ftn.qq.com" };

	@Override
	public void run() {
		String html = HttpUtil
				.get("http://i.vod.xunlei.com/req_subBT/info_hash/6be2a3718490db3b7d4181b78a1aec42273191af/req_num/1000/req_offset/0",
						null);
		Log.d("test", html);
		try {
			JSONObject jObj = JSON.parseObject(html);
			JSONObject resp = (JSONObject) jObj.get("resp");
			JSONArray subfiles = (JSONArray) resp.get("subfile_list");
			// Torrents with zero or several sub-files are skipped with no log.
			if (subfiles.size() == 1) {
				JSONObject fObj = (JSONObject) subfiles.get(0);
				int index = fObj.getIntValue("index");
				long file_size = fObj.getLongValue("file_size");
				String realHash = getRealHash(
						"6be2a3718490db3b7d4181b78a1aec42273191af", index,
						file_size);
				Log.d("test", realHash);
				String response = HttpUtil
						.post("http://lixian.qq.com/handler/lixian/get_http_url.php",
								"hash=" + realHash + "&filename=System", null);
				Log.d("result", response);
				String com_url = StringUtil.getMiddleString(response,
						"\"com_url\":\"", "\",");
				String com_cookie = StringUtil.getMiddleString(response,
						"com_cookie\":\"", "\",");
				String ftn = StringUtil.getMiddleString(com_url,
						"ftn_handler/", "/System");
				Log.d("ftn", ftn);
				// Unlike SimpleCheckHashTask, every mirror is probed and logged, with no early
				// stop on a size match.
				for (int i = 0; i < urls.length; i++) {
					int iSize = getFileSize(
							urls[i] + "/ftn_handler/" + ftn
									+ "?compressed=0&dtype=1&fname=m.mkv",
							"FTN5K=" + com_cookie);
					Log.d("test", "url:" + urls[i] + ",size:" + iSize);
				}
				Log.d("get_http_url", com_url);
				Log.d("com_cookie", com_cookie);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a torrent_para JSON body by string concatenation. It passes through HttpUtil.post
	 * intact because the JSON holds no '&' or '=', which leaves a single torrent_para pair. The
	 * hash is cut from the reply text between file_hash" : " and the next ",".
	 */
	private String getRealHash(String hash, int index, long file_size) {
		String data = "torrent_para={\"uin\":\"123456\",\"hash\":\"" + hash
				+ "\",\"taskname\":\"M\",\"data\":[{\"index\":" + index
				+ ",\"filesize\":\"" + file_size + "\",\"filename\":\"M.mkv\"}]}";
		String response = HttpUtil.post(
				"http://fenxiang.qq.com/upload/index.php/upload_c/checkExist",
				data, null);
		return StringUtil
				.getMiddleString(response, "file_hash\" : \"", "\",");
	}

	/**
	 * Same probe as SimpleCheckHashTask.getFileSize: returns the Content-Length header, or -1 when
	 * the request fails or the header is absent.
	 */
	private int getFileSize(String link, String cookie) {
		int fileSize = -1;

		try {
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Cookie", cookie);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(3000);
			conn.setRequestMethod("GET");
			fileSize = conn.getContentLength();
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileSize;
	}
}
