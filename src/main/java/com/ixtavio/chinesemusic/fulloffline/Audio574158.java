package com.ixtavio.chinesemusic.fulloffline;

/** Joins the Audio574158 pieces and playlist manager to the screen members they use; not a screen. */
public class Audio574158 extends Audio574161
{
}
