package com.ixtavio.chinesemusic.fulloffline;

final class Audio574164$16
	implements MetadataFetchTask.ResultListener
{

	@Override
	public final void onMetadataFetched(TrackInfo metadata)
	{
		// Passes the metadata on together with the item this listener was created for.
		activity.handleTrackResult(item, metadata);
	}

	@Override
	public final void onFetchFailed(String html, int code)
	{
		// Only codes -3 and -1 keep the returned html on the activity. Other errors are dropped.
		if (code == -3 || code == -1)
		{
			activity.lastBadHtml = html;
		}
	}

	final Audio574164 activity;
	final AudioItem item;

	Audio574164$16(Audio574164 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
}
