package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the theme an attribute points to, and text and attribute colours.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource id the attribute points to, 0 when it does not resolve. */
	public static int resolveThemeId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The themed context's primary text colour. */
	public static int getTextColor(Context themed)
	{
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The themed context's secondary text colour, or the fallback. */
	public static int getSecondaryTextColor(Context themed, int fallbackColor)
	{
		return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The colour the attribute resolves to (0 when unresolved). */
	public static int resolveColor(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	// A colour state list gives its default colour.
	private static int getColor(Context context, int attr, int fallbackColor)
	{
		TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
		int color = attributes.getColor(0, fallbackColor);
		attributes.recycle();
		return color;
	}
}
