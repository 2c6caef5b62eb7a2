package com.mivorio.dev442089.app510882;

final class Audio77321$17 implements TrackInfoListener {
    private final Audio77321 audio;
    private final AudioItem item;

    Audio77321$17(Audio77321 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track fields are reset and dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.title = this.item.title;
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.year = trackInfo.year;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        audio.shoutcast =
                "";
        audio.description = this.item.description;
        // Views are refreshed from the fields above before the flag is set and dialog 2 opens.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.hideTrackInfoProgress();
        audio.showDialog(2);
    }
}
