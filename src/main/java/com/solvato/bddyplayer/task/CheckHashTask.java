/*
 * Classifies one search result by its info hash on a background thread, writing the outcome
 * directly into the shared FileListCellData. A remote subfile listing decides the case. No entries
 * marks the row as error, and several turn it into a collection of new unchecked child rows.
 * Exactly one is resolved in place to a playable URL: hash, index and size are exchanged for a
 * second hash, that hash for a URL and cookie, and then a fixed host list is probed for a matching
 * content length. Afterwards the list handler always gets what=1, and the listener handler
 * receives the row unless batch checking.
 */
package com.solvato.bddyplayer.task;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.utils.HttpUtil;
import com.solvato.bddyplayer.utils.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 资源状态检查任务
 * 
 */
public class CheckHashTask implements Runnable {
	
	private FileListCellData file;
	/**
	 * Always notified when the check ends, whatever the outcome.
	 */
	private Handler handler;
	/**
	 * Used only when batchCheck is false, so callers pass null in batch mode.
	 */
	private Handler listenerHandler;
	private boolean batchCheck;
	
	public CheckHashTask (FileListCellData file, Handler handler, Handler listenerHandler, boolean batchCheck) {
		this.file = file;
		this.handler = handler;
		this.listenerHandler = listenerHandler;
		this.batchCheck = batchCheck;
	}

	@Override
	public void run() {
		
		// Asks for up to 1000 subfile entries from offset 0. The reply must be JSON holding
		// resp.subfile_list.
		String html = HttpUtil.get("http://i.vod.xunlei.com/req_subBT/info_hash/" + file.getFileHash() + "/req_num/1000/req_offset/0", null);
		
		// Any exception while parsing, casting or resolving lands in the catch and marks the row
		// as error. The notifications after it still run.
		try {
			//解析result
			JSONArray subfiles = (JSONArray)((JSONObject)JSON.parseObject(html).get("resp")).get("subfile_list");
			if (subfiles.size() <= 0) {
				file.setStateIconId(R.drawable.ic_list_cell_error);
			} else if (subfiles.size() > 1) {
				file.setStateIconId(R.drawable.ic_list_cell_files);
				// For example, three entries give the size text "共3个合集资源" and children named
				// "[1]…", "[2]…" and "[3]…".
				file.setFileSize("共" + subfiles.size() + "个合集资源");
				//放入子项，换下整个列表，以免重复检查时追加两遍，或列表在显示时被改动
				List<FileListCellData> childs = new ArrayList<FileListCellData>();
				for (int i = 0; i < subfiles.size(); i++) {
					JSONObject obj = (JSONObject)subfiles.get(i);
					childs.add(new FileListCellData(
							//放入所有子项的hash，以便判断
							file.getFileHash(),
							"[" + (i + 1) + "]" + URLDecoder.decode(obj.getString("name"), "UTF-8"),
							obj.getString("file_size"),
							R.drawable.ic_list_cell_question));
					// The child's index from the reply, together with the parent hash, is what
					// CheckSubHashTask later uses to find the child's own hash.
					childs.get(i).setIndex(obj.getIntValue("index"));
				}
				file.setChilds(childs);
			} else if (subfiles.size() == 1) {
				JSONObject fObj = (JSONObject)subfiles.get(0);
				// A single entry makes the row itself playable rather than a collection.
				dealWithSubFile(fObj, file);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			file.setStateIconId(R.drawable.ic_list_cell_error);
		}
		
		// Sent after every outcome, including errors, so the list redraws with the new icon and
		// text.
		handler.sendEmptyMessage(1);
		if (!batchCheck) {
			Message msg = new Message();
			msg.obj = file;
			listenerHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Overwrites the row's size with the byte count from the reply and its hash with the resolved
	 * hash. The early error return keeps both overwrites.
	 */
	private void dealWithSubFile(JSONObject fObj, FileListCellData file) {
		
		int index = fObj.getIntValue("index");
    	long file_size = fObj.getLongValue("file_size");	
    	file.setFileSize(file_size + "");
    	String realHash = getRealHash(file.getFileHash(), index, file_size);
    	file.setFileHash(realHash);
    	String response = HttpUtil.post("http://lixian.qq.com/handler/lixian/get_http_url.php", "hash=" + realHash +"&filename=System", null);
        // The URL and cookie are cut from the raw response text between fixed markers, not parsed
        // as JSON. A missing marker is treated as blank by the check below.
        String com_url = StringUtil.getMiddleString(response,"\"com_url\":\"","\",").trim();
        String com_cookie = StringUtil.getMiddleString(response,"com_cookie\":\"","\",").trim();
        if ("".equals(com_url) || "".equals(com_cookie) || "00000000".equals(com_cookie)) {
        	file.setStateIconId(R.drawable.ic_list_cell_error);
        	return;
        }
        file.setComUrl(com_url);
        file.setComCookie(com_cookie);
        String ftn = StringUtil.getMiddleString(com_url,"ftn_handler/","/System");
        // Hosts are tried in array order, and the first whose reported length equals file_size
        // replaces com_url. If none match, the URL from the response is kept, and the row is still
        // marked ok.
        for (int i = 0; i < urls.length; i++) {
            String link = urls[i] + "/ftn_handler/" + ftn + "?compressed=0&dtype=1&fname=m.mkv" ;
            int iSize = getFileSize(link,"FTN5K=" + com_cookie);
            // A host that fails or sends no length yields -1, which never equals a real size.
            if (iSize == file_size) {
            	file.setComUrl(link);
                break;
            }
        }
    	file.setStateIconId(R.drawable.ic_list_cell_ok);
	}
    
    /**
     * Assembles the torrent_para JSON by string concatenation from hash, index and size. It
     * returns the text between the file_hash marker and the next quote-comma in the reply.
     */
    private String getRealHash(String hash,int index,long file_size){
        String data = "torrent_para={\"uin\":\"123456\",\"hash\":\""+
        		hash+"\",\"taskname\":\"M\",\"data\":[{\"index\":"+
                index+",\"filesize\":\""+file_size+"\",\"filename\":\"M.mkv\"}]}";
        String output = HttpUtil.post("http://fenxiang.qq.com/upload/index.php/upload_c/checkExist",data, null);
        return StringUtil.getMiddleString(output,"file_hash\" : \"","\",");
    }
       
    /**
     * Sends a GET carrying the given cookie and returns the Content-Length header. The result is
     * -1 when the header is absent or any I/O error occurs. Connecting may take up to 5 s and
     * reading up to 3 s, so a full miss over all hosts can be slow.
     */
    private int getFileSize(String s,String cookie){
        int fileSize=-1;
        try {
            URL url = new URL(s);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Cookie", cookie);
            conn.setConnectTimeout(5*1000);
            conn.setReadTimeout(3*1000);
            conn.setRequestMethod("GET");
            fileSize = conn.getContentLength();
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (ProtocolException t){
            t.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }  
        return fileSize;
    }
    
    /**
     * Candidate hosts probed in this order; when several match, the earliest wins.
     */
    private static final String [] urls=new String[]{
    	"http://xfxa.ctfs.ftn.qq.com",
        "http://xfsh.ctfs.ftn.qq.com",
        "http://xfcd.ctfs.ftn.qq.com",
        "http://xa.ctfs.ftn.qq.com",
        "http://xa.btfs.ftn.qq.com",
        "http://tj.ctfs.ftn.qq.com",
        "http://szmail.tfs.ftn.qq.com",
        "http://sz.ctfs.ftn.qq.com",
        "http://sh.ctfs.ftn.qq.com",
        "http://sh.btfs.ftn.qq.com",
        "http://hz.ftn.qq.com",
        "http://cd.ctfs.ftn.qq.com",
        "http://xg.ctfs.ftn.qq.com",
        "http://xflx.xabtfs.ftn.qq.com",
        "http://xflx.hz.ftn.qq.com",
        "http://sh.yun.ftn.qq.com",
        "http://1.dc.ftn.qq.com",
        "http://nj.disk.ftn.qq.com",
        "http://xasrc.ctfs.ftn.qq.com",
        "http://cd-btfs.yunup.ftn.qq.com",
        "http://xflx.store.cd.qq.com",
        "http://xflx.sz.ftn.qq.com"
    };
}
