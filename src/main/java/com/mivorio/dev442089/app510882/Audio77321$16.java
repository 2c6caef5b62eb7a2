package com.mivorio.dev442089.app510882;

/**
 * Each listener is bound to one item, so results are shown for the item that started the fetch.
 */
final class Audio77321$16 implements Fetcher.FetchListener {
    private final Audio77324 audio;
    private final AudioItem item;

    Audio77321$16(Audio77324 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        audio.showTrackInfo(this.item, fetchResult);
    }

    @Override
    public final void onFetchError(String errorBodyHtml, int errorCode) {
        // Only error codes -3 and -1 keep the error body in lastBadHtml. Every other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = errorBodyHtml;
        }
    }
}
