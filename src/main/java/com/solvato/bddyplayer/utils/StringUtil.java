/*
 * Cuts the substring between two markers, using indexOf for both of them.
 */
package com.solvato.bddyplayer.utils;

public class StringUtil {

	/**
	 * The text between the first start and the next end after it; "" when either is missing or
	 * source is null.
	 */
	public static String getMiddleString(String source, String start, String end) {
		if (source == null) {
			return "";
		}
		int from = source.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		// The end marker is searched for only after the start marker: for "a=1&b=2" with "b=" and
		// "&" the result is "".
		int to = source.indexOf(end, from);
		if (to < 0) {
			return "";
		}
		return source.substring(from, to);
	}
}
