/*
 * Runs as a task that closes dialog 3 and opens dialog 2 showing only the item's title and
 * description; artist, album, year and shoutcast are set blank.
 */
package com.mivorio.dev442089.app510882;

final class Audio77324ShowInfoRunnable
implements Runnable {
    final Audio77324 audio;
    final AudioItem item;

    Audio77324ShowInfoRunnable(Audio77324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // Here endTrackInfoFetch runs before the fields are filled in.
        this.audio.endTrackInfoFetch();
        // All six track info fields are assigned before refreshTrackInfoViews, so none keeps a
        // value from an earlier track.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
