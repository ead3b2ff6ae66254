package com.ixtavio.chinesemusic.fulloffline;

import java.util.Locale;

/**
 * Formats a play position for the time views.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** "m:ss", or "h:mm:ss" from an hour on; negative values read "0:00". */
	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
