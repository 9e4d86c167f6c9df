/*
 * Fetches one page of search results for a keyword on a background thread and turns each result
 * into an unchecked row. The new rows are appended to the adapter's list through the handler, so
 * only the UI thread changes it. With auto batch check on, each new row also gets its own
 * CheckHashTask. The handler then receives what=0, or what=-1 when the reply is blank.
 */
package com.solvato.bddyplayer.task;

import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.adapter.FileListViewAdapter;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.utils.HttpUtil;
import com.solvato.bddyplayer.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 磁力搜索任务
 * 
 */
public class MagnetSearchTask implements Runnable {
	
	/**
	 * Its adapter must be a FileListViewAdapter, whose list receives the rows.
	 */
	private ExpandableListView listView;
	private Handler handler;
	private boolean autoBatchCheck;
	private String keyWord;
	private int page;

	public MagnetSearchTask(String keyWord, int page, View lv,
			Handler handler, boolean autoBatchCheck) {
		this.keyWord = keyWord;
		this.page = page;
		this.listView = (ExpandableListView) lv;
		this.handler = handler;
		this.autoBatchCheck = autoBatchCheck;
	}

	@Override
	public void run() {
		
		//获取html
		String html = HttpUtil.get("http://search.example/api/search.php?word="
						+ Uri.encode(keyWord) + "&page=" + page, null);
		
		// A blank reply ends the task without touching the list.
		if ("".equals(html.trim())) {
			handler.sendEmptyMessage(-1);
			return ;
		}
		
		//解析html，获取结果
		String[] lines = html.split("br>");
		if (lines.length > 0) {
			FileListViewAdapter adapter = (FileListViewAdapter) listView
					.getExpandableListAdapter();
			final List<FileListCellData> list = adapter.getFileList();
			final List<FileListCellData> tempList = new ArrayList<FileListCellData>();
			for (int i = 0 ; i < lines.length; i ++) {
				String fileHash = StringUtil.getMiddleString(lines[i], "Hash:",
						"--Name");
				String fileName = StringUtil.getMiddleString(lines[i], "--Name:",
						"<");
				FileListCellData file = new FileListCellData(fileHash,
						fileName, "", R.drawable.ic_list_cell_question);
				tempList.add(file);
			}
			// The shown list changes on the UI thread only, before the message below arrives there.
			handler.post(new Runnable() {
				@Override
				public void run() {
					list.addAll(tempList);
				}
			});
			
			//开启自动检查
			if (autoBatchCheck) {
				for (FileListCellData file : tempList) {
					// Batch mode never sends to a listener handler, so null is passed. Each row is
					// checked on its own thread.
					new Thread(new CheckHashTask(file, handler, null, true)).start();
				}
			}
			
			//发消息通知完成
			handler.sendEmptyMessage(0);
		}
	}

}
