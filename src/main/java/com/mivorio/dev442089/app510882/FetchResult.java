package com.mivorio.dev442089.app510882;

/**
 * The figures of a Shoutcast server's status page (7.html). empty() is the one result without
 * figures, which Audio77324 tells apart by reference.
 */
final class FetchResult {
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the server has a source for the stream, 0 when it has none. */
    final int online;
    final int peakListeners;
    /** How many listeners the server admits at once. */
    final int maxListeners;
    /** The same figure as maxListeners, for "current of capacity". */
    final int listenerCapacity;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    /** The figures in the order of the status page. */
    FetchResult(int currentListeners, int online, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.listenerCapacity = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static FetchResult empty() {
        return EMPTY;
    }

    /** The song now playing; empty when the server names none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
