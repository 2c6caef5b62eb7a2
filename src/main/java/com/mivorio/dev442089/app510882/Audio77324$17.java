package com.mivorio.dev442089.app510882;

/**
 * Fills the track info fields for one item and shows dialog 2 after dismissing dialog 3.
 */
final class Audio77324$17
implements TrackInfoListener {
    final /* synthetic */ Audio77324 this$0;
    final /* synthetic */ AudioItem val$item1;

    Audio77324$17(Audio77324 audio77324, AudioItem audioItem) {
        this.this$0 = audio77324;
        this.val$item1 = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item1.title;
        // A null result blanks artist, album and year so that values from a previous item are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item1.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // prepareTrackInfo runs after the views are refreshed and the flag is set, just before the
        // dialog is shown.
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
