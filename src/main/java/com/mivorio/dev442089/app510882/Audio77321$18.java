package com.mivorio.dev442089.app510882;

final class Audio77321$18 implements Runnable {
    private final Audio77321 audio;
    private final AudioItem item;

    Audio77321$18(Audio77321 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This follows the same order as the no-info path of the track info listener, except that
        // progress is hidden before the fields are filled.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.hideTrackInfoProgress();
        audio.title = this.item.title;
        // Every field is cleared so that nothing from an earlier track remains.
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.shoutcast = "";
        audio.description = this.item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
