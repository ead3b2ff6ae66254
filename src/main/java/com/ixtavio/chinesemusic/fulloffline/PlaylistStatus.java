package com.ixtavio.chinesemusic.fulloffline;

/**
 * Status of a playlist manager. The names are stored in preferences and sent in broadcasts, and
 * read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
