/*
 * Handles taps on top-level result rows, again by state icon. An unchecked row starts a background
 * CheckHashTask. A collection row only starts checks of its unchecked children, and only when auto
 * batch check is on. An ok row plays, and an error row shows a toast. The handler created here
 * receives the checked row when batch checking is off. It then plays the row, points out that a
 * collection must be expanded, or reports that nothing is available. Playback follows the same
 * save, account check, then start VideoActivity order as the child listener.
 */
package com.solvato.bddyplayer.listener;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvato.bddyplayer.MainActivity;
import com.solvato.bddyplayer.R;
import com.solvato.bddyplayer.VideoActivity;
import com.solvato.bddyplayer.adapter.FileListViewAdapter;
import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.fragment.MagnetSearchFragment;
import com.solvato.bddyplayer.fragment.UsercenterFragment;
import com.solvato.bddyplayer.task.CheckHashTask;
import com.solvato.bddyplayer.task.CheckSubHashTask;

/**
 * 资源列表项点击事件
 * 
 */
public class IFileListOnGroupClickListener implements ExpandableListView.OnGroupClickListener {
	
	private MagnetSearchFragment fragment;
	private Handler mHandler;
	
	public IFileListOnGroupClickListener(MagnetSearchFragment fragment) {
		this.fragment = fragment;
		// Runs on the constructing thread. It is only reached when CheckHashTask was started with
		// batchCheck false.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				FileListCellData file = (FileListCellData)msg.obj;
				switch(file.getStateIconId()){
					case R.drawable.ic_list_cell_ok:
						startPlay(file);
						break;
					case R.drawable.ic_list_cell_files:
						Toast.makeText(MainActivity.getInstance(), "合集资源，请单击展开查看", Toast.LENGTH_LONG).show();
						break;
					case R.drawable.ic_list_cell_error:
						Toast.makeText(MainActivity.getInstance(), "该电影暂无离线资源，换个试试吧！", Toast.LENGTH_LONG).show();
						break;
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		FileListViewAdapter adapter = (FileListViewAdapter)parent.getExpandableListAdapter();
		FileListCellData file = adapter.getFileList().get(groupPosition);
		//检查是否需要请求check
		switch(file.getStateIconId()){
			case R.drawable.ic_list_cell_question:
				// The task may turn this row into an ok, collection or error row. The fragment
				// handler is told to refresh either way.
				new Thread(new CheckHashTask(file, fragment.getHandler(), mHandler, fragment.isAutoBatchCheck())).start();
				break;
			case R.drawable.ic_list_cell_files:
				listSubFiles(file);
				break;
			case R.drawable.ic_list_cell_ok:
				startPlay(file);
				break;
			case R.drawable.ic_list_cell_error:
				Toast.makeText(fragment.getActivity(), "没看到右边的叉吗？", 
						Toast.LENGTH_LONG).show();
				break;
		}
		// Returning false lets ExpandableListView carry out its default expand or collapse, which
		// is what actually opens a collection row.
		return false;
	}
	
	/**
	 * 列举子资源
	 */
	private void listSubFiles(FileListCellData file) {
		
		//自动检查所有未检查的子文件
		if (fragment.isAutoBatchCheck()) {
			// Each unchecked child gets its own thread, so a collection of 20 unchecked children
			// starts 20 concurrent checks.
			for (FileListCellData f : file.getChilds()) {
				if (f.getStateIconId() == R.drawable.ic_list_cell_question) {
					// A null listener handler is acceptable here because batchCheck is true, so
					// the task never sends to it.
					new Thread(new CheckSubHashTask(f, fragment.getHandler(), null, true)).start();
				}
			}
		}
	}

	/**
	 * 播放
	 */
	private void startPlay(FileListCellData file) {
		
		// Recorded first, so the file is saved even if the account check then refuses playback.
		UsercenterFragment.getInstance().saveHashFile(file);
		//检查播放权限
		String result = UsercenterFragment.getInstance().checkAccount();
		if (result == null || "".equals(result)) {
			Toast.makeText(fragment.getContext(), "出错啦！", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject obj = JSON.parseObject(result);
			// Status -1 surfaces the reply's message; every other status starts the player.
			if (obj.getInteger("status") == -1) {
				Toast.makeText(fragment.getContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(fragment.getActivity(), VideoActivity.class);
				intent.putExtra("file", file);
				fragment.startActivity(intent);
			}
		}
	}

}
