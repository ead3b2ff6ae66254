package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;

/**
 * Names the source of the shared text: this app, by its label's string resource.
 */
public final class SourceRegistry
{
	private SourceRegistry()
	{
	}

	/** The string resource id of the application label. */
	public static int getSourceId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getSourceName(Context context, int sourceId)
	{
		return context.getString(sourceId);
	}
}
