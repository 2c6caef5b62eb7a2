package com.mivorio.dev442089.app510882;

/**
 * Fetch listener bound to one item. A successful fetch passes the result to showTrackInfo for that
 * item.
 */
final class Audio77324$16
implements Fetcher.FetchListener {
    final /* synthetic */ Audio77324 this$0;
    final /* synthetic */ AudioItem val$item1;

    Audio77324$16(Audio77324 audio77324, AudioItem audioItem) {
        this.this$0 = audio77324;
        this.val$item1 = audioItem;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        this.this$0.showTrackInfo(this.val$item1, fetchResult);
    }

    @Override
    public final void onFetchError(String html, int errorCode) {
        // Only these two error codes keep the returned HTML in lastBadHtml. All other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
