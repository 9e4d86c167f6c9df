/*
 * Handles taps on child rows of the expandable result list by branching on the row's state icon.
 * An unchecked row starts a background CheckSubHashTask. A row already marked ok goes straight to
 * playback, and an error row only shows a toast. When the task finishes, it hands the updated row
 * back through the handler built here, which repeats the ok/error decision. Playback first records
 * the file, then runs the user center account check, and opens VideoActivity unless the JSON reply
 * has status -1.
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
import com.solvato.bddyplayer.task.CheckSubHashTask;

/**
 * 资源子项目点击事件
 * 
 */
public class IFileListOnChildClickListener implements ExpandableListView.OnChildClickListener {
	
	/**
	 * Supplies the list handler, the auto-batch-check flag, and the context used for toasts and
	 * for starting the player.
	 */
	private MagnetSearchFragment frg;
	private Handler mHandler;

	public IFileListOnChildClickListener(MagnetSearchFragment frg) {
		this.frg = frg;
		// Built without a Looper argument, so it runs on the thread that constructed this
		// listener. msg.obj must be the FileListCellData the task just checked.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				FileListCellData file = (FileListCellData)msg.obj;
				// After a check the row is either ok or error; any other icon is silently ignored.
				switch(file.getStateIconId()){
					case R.drawable.ic_list_cell_ok:
						startPlay(file);
						break;
					case R.drawable.ic_list_cell_error:
						Toast.makeText(MainActivity.getInstance(), "该电影暂无离线资源，换个试试吧！", 
								Toast.LENGTH_LONG).show();
						break;
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		FileListViewAdapter adapter = (FileListViewAdapter)parent.getExpandableListAdapter();
		// The group index picks the parent entry in the adapter's own list, and the child index
		// picks one of its children.
		FileListCellData file = adapter.getFileList().get(groupPosition).getChilds().get(childPosition);
		
		switch(file.getStateIconId()){
			case R.drawable.ic_list_cell_question:
				// The fragment handler gets the refresh signal. This listener's handler gets the
				// row only when auto batch check is off, so a manual tap plays or warns as soon as
				// the check ends.
				new Thread(new CheckSubHashTask(file, frg.getHandler(),mHandler,frg.isAutoBatchCheck())).start();
				break;
			case R.drawable.ic_list_cell_ok:
				startPlay(file);
				break;
			case R.drawable.ic_list_cell_error:
				Toast.makeText(frg.getActivity(), "没看到右边的叉吗？", 
						Toast.LENGTH_LONG).show();
				break;
		}
		// Returning false leaves the click unconsumed.
		return false;
	}

	/**
	 * 播放
	 */
	private void startPlay(FileListCellData file) {
		
		// The file is saved before the account check, so it is recorded even when playback is
		// refused.
		UsercenterFragment.getInstance().saveHashFile(file);
		//检查播放权限
		String result = UsercenterFragment.getInstance().checkAccount();
		if (result == null || "".equals(result)) {
			Toast.makeText(frg.getContext(), "出错啦！", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject obj = JSON.parseObject(result);
			// A status of -1 shows the reply's own message. Any other status opens the player with
			// the row passed as the "file" extra.
			if (obj.getInteger("status") == -1) {
				Toast.makeText(frg.getContext(), obj.getString("message"), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(frg.getActivity(), VideoActivity.class);
				intent.putExtra("file", file);
				frg.startActivity(intent);
			}
		}
	}

}
