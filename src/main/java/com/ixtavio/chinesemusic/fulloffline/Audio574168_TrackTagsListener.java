package com.ixtavio.chinesemusic.fulloffline;

/**
 * Fills the track info fields from the lookup result and shows dialog 2, replacing progress dialog
 * 3.
 */
final class Audio574168_TrackTagsListener implements TrackInfoListener {

    /*
     * Record final values when the listener is created.
     */
    private final Audio574168 owner;
    private final AudioItem item;

    Audio574168_TrackTagsListener(Audio574168 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog with the information received, if any.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Get rid of the progress dialog.
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            // Set the description using the information provided.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are all set before updateTrackInfo and the dialog are shown.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
