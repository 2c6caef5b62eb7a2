package com.mivorio.dev442089.app510882;

/**
 * Each listener is bound to one item, so results are shown for the item that started the fetch.
 */
final class Audio77321LoadCallback implements Fetcher.FetchListener {
    private final Audio77324 audio;
    private final AudioItem item;

    Audio77321LoadCallback(Audio77324 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        audio.showTrackInfo(this.item, fetchResult);
    }

    @Override
    public final void onFetchError(String streamUrl, int errorCode) {
        // Only a server with no status page keeps its URL in lastBadUrl. Every other code is
        // ignored.
        if (errorCode == Fetcher.ERROR_HTTP_STATUS || errorCode == Fetcher.ERROR_NOT_STATUS_PAGE) {
            audio.lastBadUrl = streamUrl;
        }
    }
}
