package com.ixtavio.chinesemusic.fulloffline;

/**
 * How the player plays a track.
 */
public enum PlayerType
{
	STREAM
}
