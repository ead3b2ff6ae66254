package com.ixtavio.chinesemusic.fulloffline;

final class Audio574161_ItemOnlyTrackInfo
implements Runnable {
    final Audio574161 this$0;
    final AudioItem val$item;

    Audio574161_ItemOnlyTrackInfo(Audio574161 audio574161, AudioItem audioItem) {
        this.this$0 = audio574161;
        this.val$item = audioItem;
    }

    /**
     * Shows the info dialog with only the item's title and description. Artist, album, year and
     * shoutcast are cleared.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
