/*
 * Implements press-back-twice-to-exit. The first back press shows a toast and opens a two-second
 * window. A second press inside that window stops playback if the activity is a VideoActivity and
 * then finishes the activity.
 */
package com.solvato.bddyplayer.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solvato.bddyplayer.VideoActivity;

public class DoubleClickExitUtil {
	private Activity mActivity;
	private Toast mBackToast;
	private boolean isOnKeyBacking = false;
	private Handler mHandler;
	/**
	 * Closes the window by clearing the flag and hiding the toast; it runs on the main looper 2000
	 * ms after the first press.
	 */
	private Runnable onBackTimeRunnable = new Runnable() {
		@Override
		public void run() {
			isOnKeyBacking = false;
			if (mBackToast != null) {
				mBackToast.cancel();
			}
		}
	};

	public DoubleClickExitUtil(Activity activity) {
		mActivity = activity;
		mHandler = new Handler(Looper.getMainLooper());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isOnKeyBacking) {
				// Removing the pending reset keeps it from running after the activity has been
				// finished.
				mHandler.removeCallbacks(onBackTimeRunnable);
				if (mBackToast != null) {
					mBackToast.cancel();
				}
				// Second back press within the timeout: stop playback and exit

				if (mActivity instanceof VideoActivity) {
					((VideoActivity) mActivity).stop();
				}
				mActivity.finish();
				handled = true;
			} else {
				isOnKeyBacking = true;
				if (mBackToast == null) {
					mBackToast = Toast.makeText(mActivity, "再按一次退出播放器",
							Toast.LENGTH_SHORT);
				}
				mBackToast.show();
				mHandler.postDelayed(onBackTimeRunnable, 2000);
				handled = true;
			}
		}
		// Only the back key is consumed; any other key returns false so the caller can pass it on.
		return handled;
	}
}
