package com.mivorio.dev442089.app510882;

/**
 * Shows track info using only the item's title and description, with every other field blank.
 */
final class Audio77324$18
implements Runnable {
    final /* synthetic */ Audio77324 this$0;
    final /* synthetic */ AudioItem val$item1;

    Audio77324$18(Audio77324 audio77324, AudioItem audioItem) {
        this.this$0 = audio77324;
        this.val$item1 = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here prepareTrackInfo runs before the fields are filled in.
        this.this$0.prepareTrackInfo();
        this.this$0.trackInfoTitle = this.val$item1.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item1.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
