/*
 * Resolves a direct HTTP link for one file entry on a worker thread and reports the result through
 * a Handler. run posts the entry's hash to the offline-download URL endpoint and cuts com_url and
 * com_cookie out of the raw reply text. It then rebuilds the ftn path on each mirror host in turn.
 * The entry is changed in place and only then handed to the handler as message 0, so the receiver
 * should read it after that message arrives.
 */
package com.solvato.bddyplayer.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.utils.HttpUtil;
import com.solvato.bddyplayer.utils.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class SimpleCheckHashTask implements Runnable {
	/**
	 * Mirror hosts are tried in array order and the first size match wins, so earlier entries take
	 * priority.
	 */
	private static final String urls[] = { "http://xfxa.ctfs.ftn.qq.com",
			"http://xfsh.ctfs.ftn.qq.com", "http://xfcd.ctfs.ftn.qq.com",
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
	private FileListCellData file;
	private Handler handler;

	public SimpleCheckHashTask(FileListCellData file, Handler handler) {
		this.file = file;
		this.handler = handler;
	}

	@Override
	public void run() {
		String response = HttpUtil.post(
				"http://lixian.qq.com/handler/lixian/get_http_url.php", "hash="
						+ file.getFileHash() + "&filename=System", null);
		Log.d("d", response);
		String com_url = StringUtil.getMiddleString(response,
				"\"com_url\":\"", "\",").trim();
		String com_cookie = StringUtil.getMiddleString(response,
				"com_cookie\":\"", "\",").trim();

		// An empty URL, an empty cookie or a cookie of exactly "00000000" marks the entry as
		// failed and skips probing; the message below is still sent.
		if (("".equals(com_url)) || ("".equals(com_cookie))
				|| ("00000000".equals(com_cookie))) {
			file.setStateIconId(R.drawable.ic_list_cell_error);
		} else {
			file.setComUrl(com_url);
			file.setComCookie(com_cookie);
			// Takes the path segment between ftn_handler/ and /System in com_url; it is appended
			// to each mirror host below.
			String ftn = StringUtil.getMiddleString(com_url, "ftn_handler/",
					"/System");
			// The entry's size must be a decimal string, or this throws out of run before any
			// message is sent.
			long file_size = Long.parseLong(file.getFileSize());
			// Probe each mirror and keep the first one whose content length
			// matches the expected file size.
			for (int i = 0; i < urls.length; i++) {
				String link = urls[i] + "/ftn_handler/" + ftn
						+ "?compressed=0&dtype=1&fname=m.mkv";
				// The cookie goes out as the FTN5K value, and each link's Content-Length is
				// compared with the expected size.
				int iSize = getFileSize(link, "FTN5K=" + com_cookie);
				if (iSize == file_size) {
					file.setComUrl(link);
					break;
				}
			}
			// Marked OK even when no mirror matched; comUrl then keeps the com_url set above.
			file.setStateIconId(R.drawable.ic_list_cell_ok);
		}
		Message msg = new Message();
		msg.what = 0;
		msg.obj = file;
		handler.sendMessage(msg);
	}

	private int getFileSize(String link, String cookie) {
		// Stays -1 if the request throws; getContentLength also gives -1 when the header is
		// absent, so neither case matches a real size.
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
