package com.ixtavio.chinesemusic.fulloffline;

/** Joins the Audio574164 pieces and playlist manager to the screen members they use; not a screen. */
public class Audio574164 extends Audio574161
{
}
