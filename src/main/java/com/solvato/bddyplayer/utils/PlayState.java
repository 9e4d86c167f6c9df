package com.solvato.bddyplayer.utils;

/**
 * Playback state constants
 * 
 */
public class PlayState {
	/**
	 * 播放状态：准备
	 */
	public final static int PS_READY = 0;
	/**
	 * 播放状态：开始播放
	 */
	public final static int PS_OPENING = 1;
	/**
	 * 播放状态：暂停中
	 */
	public final static int PS_PAUSING = 2;
	/**
	 * 播放状态：暂停
	 */
	public final static int PS_PAUSED = 3;
	/**
	 * 播放状态：播放中
	 */
	public final static int PS_PLAYING = 4;
	/**
	 * 播放状态：播放
	 */
	public final static int PS_PLAY = 5;
	/**
	 * 播放状态：播放结束
	 */
	public final static int PS_CLOSING = 6;
}
