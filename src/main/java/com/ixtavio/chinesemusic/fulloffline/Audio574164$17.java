package com.ixtavio.chinesemusic.fulloffline;

final class Audio574164$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and year are blanked, and title and
		// description come from the item.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	final Audio574164 activity;
	final AudioItem item;

	Audio574164$17(Audio574164 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
}
