/*
 * Applies the track tags loaded for one AudioItem to the Audio574161 activity, first removing
 * dialog 3, then opening dialog 2 with the values.
 */
package com.ixtavio.chinesemusic.fulloffline;

final class Audio574161_TrackTagsListener
implements TrackInfoListener {
    final Audio574161 activity;
    final AudioItem item;

    Audio574161_TrackTagsListener(Audio574161 audio574161, AudioItem audioItem) {
        this.activity = audio574161;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Title and description always come from the item; artist, album and year come from the
        // tags, or are empty when trackInfo is null, and the shoutcast field is always emptied.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are pushed into the activity and the dialog is prepared before showDialog, so
        // the dialog opens with this item's values.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
