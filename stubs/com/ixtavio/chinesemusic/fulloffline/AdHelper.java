package com.ixtavio.chinesemusic.fulloffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for an ad service: it loads nothing and shows nothing. The screens call it where
 * a content ad would load; the ad container stays empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/** Loads no ad; the container is left as it is. */
	public static void loadContentAd(Activity activity, LinearLayout container)
	{
	}

	/** Nothing to refresh. */
	public static void refresh()
	{
	}
}
