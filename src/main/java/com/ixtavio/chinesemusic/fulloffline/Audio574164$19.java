package com.ixtavio.chinesemusic.fulloffline;

import android.widget.Toast;

final class Audio574164$19
	implements Runnable
{

	@Override
	public final void run()
	{
		// Dialog 3 is removed first. The duration 1 equals Toast.LENGTH_LONG.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio574164 activity;

	Audio574164$19(Audio574164 activity)
	{
		super();
		this.activity = activity;
	}
}
