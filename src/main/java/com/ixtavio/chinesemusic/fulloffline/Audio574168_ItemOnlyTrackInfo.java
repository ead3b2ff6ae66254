package com.ixtavio.chinesemusic.fulloffline;

/**
 * Shows dialog 2 with only the item's own title and description, with no lookup data.
 */
final class Audio574168_ItemOnlyTrackInfo implements Runnable {

    /*
     * Record values when the listener is created.
     */
    private final Audio574168 owner;
    private final AudioItem item;

    Audio574168_ItemOnlyTrackInfo(Audio574168 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Get rid of the progress dialog.
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();

        // Only the item's own information is available.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
