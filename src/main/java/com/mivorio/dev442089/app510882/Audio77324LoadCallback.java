package com.mivorio.dev442089.app510882;

/**
 * Fetch listener bound to one item. A successful fetch passes the result to showTrackInfo for that
 * item.
 */
final class Audio77324LoadCallback
implements Fetcher.FetchListener {
    final Audio77324 audio;
    final AudioItem item;

    Audio77324LoadCallback(Audio77324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        this.audio.showTrackInfo(this.item, fetchResult);
    }

    @Override
    public final void onFetchError(String streamUrl, int errorCode) {
        // Only these two error codes keep the stream URL in lastBadUrl. All other errors are
        // ignored.
        if (errorCode == Fetcher.ERROR_HTTP_STATUS || errorCode == Fetcher.ERROR_NOT_STATUS_PAGE) {
            this.audio.lastBadUrl = streamUrl;
        }
    }
}
