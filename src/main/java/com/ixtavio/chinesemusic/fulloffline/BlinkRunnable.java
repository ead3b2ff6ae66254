package com.ixtavio.chinesemusic.fulloffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class BlinkRunnable implements Runnable
{
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkRunnable(Runnable tick)
	{
		this.tick = tick;
	}

	/** Starting while running changes nothing. */
	public void start()
	{
		if (running)
			return;
		running = true;
		handler.postDelayed(this, PERIOD_MILLIS);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		tick.run();
		handler.postDelayed(this, PERIOD_MILLIS);
	}
}
