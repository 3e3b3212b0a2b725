package com.ixlerel.dev14664.app724455;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on. A negative time is
 * shown as "0:00".
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
