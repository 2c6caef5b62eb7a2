package com.mivorio.dev442089.app510882;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (7.html) of the Shoutcast server of a stream, executed with the stream's
 * URL, and passes its figures to the listener on the main thread. When the page cannot be had the
 * listener hears onFetchError, then onFetched with FetchResult.empty(), so that the dialog opens
 * with the item's own title and description.
 */
final class Fetcher extends InfoTask<String, FetchResult> {

    interface FetchListener {
        void onFetched(FetchResult result);

        /** streamUrl is the URL the fetcher was executed with, errorCode one of the ERROR_ codes. */
        void onFetchError(String streamUrl, int errorCode);
    }

    /** The server answered with something that is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or stopped answering: it may answer later. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error: it has no status page. */
    static final int ERROR_HTTP_STATUS = -3;

    /** A status page is a few hundred bytes; reading stops here if the server sends more. */
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final FetchListener listener;
    private String streamUrl;
    private int errorCode;

    Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // A Shoutcast server sends the stream itself, not the page, to a client that does not
                // name itself Mozilla.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() / 100 != 2) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                FetchResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    errorCode = ERROR_NOT_STATUS_PAGE;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (result == null) {
            listener.onFetchError(streamUrl, errorCode);
            result = FetchResult.empty();
        }
        listener.onFetched(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body of a status page is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE"; the song title may hold commas. Null for any other page.
     */
    static FetchResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new FetchResult(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                fields[6].trim());
    }
}
