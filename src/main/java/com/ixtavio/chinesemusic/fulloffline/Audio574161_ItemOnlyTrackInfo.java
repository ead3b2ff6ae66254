/*
 * Holds an Audio574161 and an AudioItem and, when run, replaces dialog 3 with dialog 2 filled from
 * the item alone, writing the activity's shared trackInfo fields directly.
 */
package com.ixtavio.chinesemusic.fulloffline;

final class Audio574161_ItemOnlyTrackInfo
implements Runnable {
    final Audio574161 activity;
    final AudioItem item;

    Audio574161_ItemOnlyTrackInfo(Audio574161 audio574161, AudioItem audioItem) {
        this.activity = audio574161;
        this.item = audioItem;
    }

    /**
     * Shows the info dialog with only the item's title and description. Artist, album, year and
     * shoutcast are cleared.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike Audio574161_TrackTagsListener, which sets the fields first, this prepares the
        // dialog before any field is assigned.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Called only after every field is assigned, so it works from this item's values.
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
