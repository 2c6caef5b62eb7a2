/*
 * Takes the fetched TrackInfo for an item and shows it: closes dialog 3, fills the track fields
 * from the item's title and description plus the info's artist, album and year, then opens dialog
 * 2.
 */
package com.mivorio.dev442089.app510882;

final class Audio77324TrackInfoListener
implements TrackInfoListener {
    final Audio77324 audio;
    final AudioItem item;

    Audio77324TrackInfoListener(Audio77324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is blank in both cases.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // endTrackInfoFetch runs after the views are refreshed and the flag is set, just before the
        // dialog is shown.
        this.audio.endTrackInfoFetch();
        this.audio.showDialog(2);
    }
}
