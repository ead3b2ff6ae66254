package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
public final class PodcastPreferences
{
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{
	}

	/** The player type stored by name, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
