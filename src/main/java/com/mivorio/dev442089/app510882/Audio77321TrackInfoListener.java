/*
 * Callback that fills an Audio77324's track-info fields from a TrackInfo result plus the
 * AudioItem's title and description, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev442089.app510882;

final class Audio77321TrackInfoListener implements TrackInfoListener {
    private final Audio77324 audio;
    private final AudioItem item;

    Audio77321TrackInfoListener(Audio77324 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so dialog 2 still opens
        // with the item's own title and description.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast =
                "";
        audio.trackInfoDescription = this.item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.endTrackInfoFetch();
        audio.showDialog(2);
    }
}
