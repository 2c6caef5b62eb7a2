/*
 * Runnable that shows track info for one AudioItem built only from its title and description, with
 * no fetched data.
 */
package com.mivorio.dev442089.app510882;

final class Audio77321ShowInfoRunnable implements Runnable {
    private final Audio77324 audio;
    private final AudioItem item;

    Audio77321ShowInfoRunnable(Audio77324 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.endTrackInfoFetch();
        audio.trackInfoTitle = this.item.title;
        // The four fields that have no source in the item are set to empty strings before the
        // views are refreshed.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
