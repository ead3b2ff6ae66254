package com.ixtavio.chinesemusic.fulloffline;

final class Audio574161_TrackTagsListener
implements TrackInfoListener {
    final Audio574161 this$0;
    final AudioItem val$item;

    Audio574161_TrackTagsListener(Audio574161 audio574161, AudioItem audioItem) {
        this.this$0 = audio574161;
        this.val$item = audioItem;
    }

    /**
     * Title and description always come from the item. With no trackInfo, artist, album and year
     * are blanked so values from an earlier track never show.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for track info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
