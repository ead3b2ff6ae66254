package com.ixtavio.chinesemusic.fulloffline;

final class Audio574164$18
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		// Shows the track info dialog from the item alone. Every field a lookup would supply is
		// left empty.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio574164 activity;
	final AudioItem item;

	Audio574164$18(Audio574164 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
}
