package com.ixtavio.chinesemusic.fulloffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes, so that PendingIntents for the same component stay apart.
 */
public final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes()
	{
	}

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
