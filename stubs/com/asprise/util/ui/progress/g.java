/*
 * Stand-in for the closed Asprise JProgressDialog library: the time-left text.
 */
package com.asprise.util.ui.progress;

public class g {

	/**
	 * @return the time as h:mm:ss, or m:ss under an hour.
	 */
	public static String a(long millis) {
		long seconds = Math.max(0, millis / 1000);
		long hours = seconds / 3600;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
