package com.mivorio.dev442089.app510882;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, the current track and the way the player moves through them
 * (repeat and shuffle). A Loader saves it to and reads it from the app's private files; an
 * Expander builds it from the screen's track arrays, fetching podcast feeds into their episodes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: podcast feeds among the tracks are expanded into their episodes. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for another track. AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Track types of the track-types array, one for each file entry: an asset in the playlist's
     * folder, a live stream URL, a remote audio file URL, or a podcast feed URL.
     */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_FEED = "feed";

    private static final Random random = new Random();

    public String id;
    public String title;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    /** The assets folder that the asset tracks' urls are relative to. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffled play order (track indices), made when first needed in SHUFFLE mode. */
    private int[] order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /**
     * True when the arrays hold a podcast feed: the playlist then needs an expansion over the
     * network, which is saved, so the screen loads the saved file instead of building the list.
     */
    public static boolean isStored(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        int count = resources.getStringArray(filesRes).length;
        for (int i = 0; i < count && i < types.length; i++) {
            if (TYPE_FEED.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Loads the class, with its shared shuffle random source, before playlists are compared. */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    /** The track at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    /** The current track's index, or -1 when there is none. */
    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The index of the first track that is the same as the item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Pause, stop and seek act on the current track only. */
    public boolean canAct(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track of the play order and returns its index. With no current track it
     * takes the first. When a track ends (AUTOMATIC) under ONE_TRACK it stays. At the end of the
     * order ALL_TRACKS and a MANUAL advance under ONE_TRACK wrap to the start; OFF returns -1 and
     * keeps the current track.
     */
    public int next(AdvanceType type) {
        if (items.isEmpty()) {
            return -1;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
        } else if (repeatMode != RepeatMode.ONE_TRACK || type != AdvanceType.AUTOMATIC) {
            int position = positionOf(currentIndex) + 1;
            if (position == items.size()) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                position = 0;
            }
            currentIndex = indexAt(position);
        }
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index. With no current track
     * it takes the first. At the start of the order OFF returns -1 and keeps the current track,
     * the other modes wrap to the end.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
        } else {
            int position = positionOf(currentIndex) - 1;
            if (position < 0) {
                if (repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                position = items.size() - 1;
            }
            currentIndex = indexAt(position);
        }
        return currentIndex;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices, random);
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return index;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return position;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves a playlist as JSON to the app's private file, with the time of saving, and reads it
     * back. The managers run it on their worker thread and cancel it by setting state.
     */
    public static class Loader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /** Reads the file. Throws FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist cannot be written: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("artwork", playlist.artwork);
            json.put("genre", playlist.genre);
            json.put("folder", playlist.folder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("url", item.url);
                itemJson.put("album", item.album);
                itemJson.put("artist", item.artist);
                itemJson.put("year", item.year);
                itemJson.put("source", item.source.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.optString("title", null),
                    itemJson.optString("description", null), itemJson.getString("url"),
                    AudioItem.Source.valueOf(itemJson.getString("source")));
                item.album = itemJson.optString("album", null);
                item.artist = itemJson.optString("artist", null);
                item.year = itemJson.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.genre = json.optString("genre", null);
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays (files, titles, descriptions, track types). A feed
     * entry is fetched over HTTP and replaced by its episodes, which blocks; cancel() stops it. A
     * feed that cannot be fetched or read adds nothing and leaves the other tracks.
     */
    public static class Expander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private static final int TIMEOUT_MILLISECS = 15000;

        /**
         * "folder/key": the folder part names the assets folder of the tracks. Without one the
         * folder is the last part of the id (the screen's class name), so "Audio77324/playlist_3"
         * and "...app510882.Audio77324" both give "Audio77324".
         */
        public String fileKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public String id;
        public String title;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artist;
        public String album;
        public String artwork;
        public String genre;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        /** A playlist titled with the app's name. */
        public Expander(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Expander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per entry, or a feed's episodes for a feed entry. Blocks while fetching. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                String type = trackTypes[i];
                if (TYPE_FEED.equals(type)) {
                    if (expandMode == ExpandMode.AUTOMATIC) {
                        addFeed(files[i]);
                    }
                } else if (TYPE_ASSET.equals(type)) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.ASSET));
                } else if (TYPE_STREAM.equals(type)) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.STREAM));
                } else if (TYPE_REMOTE.equals(type)) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.REMOTE));
                } else {
                    throw new IllegalArgumentException("Unknown track type " + type);
                }
            }
            return this;
        }

        private void addFeed(String url) {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection feedConnection = null;
            try {
                feedConnection = (HttpURLConnection) new URL(url).openConnection();
                connection = feedConnection;
                if (isCancelled()) {
                    return;
                }
                feedConnection.setConnectTimeout(TIMEOUT_MILLISECS);
                feedConnection.setReadTimeout(TIMEOUT_MILLISECS);
                InputStream in = feedConnection.getInputStream();
                try {
                    readFeed(in, episodes);
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    items.addAll(episodes);
                }
            } catch (IOException | XmlPullParserException e) {
                // The feed adds nothing; the other tracks stay.
                if (!isCancelled()) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, and HttpURLConnection may then fail
                // with any exception while it connects.
                if (!isCancelled()) {
                    throw e;
                }
            } finally {
                connection = null;
                if (feedConnection != null) {
                    feedConnection.disconnect();
                }
            }
        }

        /** Reads the title, description and enclosure url of each RSS item that has an enclosure. */
        private void readFeed(InputStream in, List<AudioItem> episodes) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String episodeTitle = null;
            String description = null;
            String enclosure = null;
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        inItem = true;
                        episodeTitle = null;
                        description = null;
                        enclosure = null;
                    } else if (inItem && "title".equals(name)) {
                        episodeTitle = parser.nextText();
                    } else if (inItem && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (inItem && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (enclosure != null) {
                        episodes.add(new AudioItem(episodeTitle, description, enclosure, AudioItem.Source.REMOTE));
                    }
                }
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (fileKey != null && fileKey.indexOf('/') != -1) {
                playlist.folder = fileKey.substring(0, fileKey.lastIndexOf('/'));
            } else if (id != null) {
                playlist.folder = id.substring(id.lastIndexOf('.') + 1);
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Stops the expansion, breaking off a feed being fetched. */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection feedConnection = connection;
            if (feedConnection != null) {
                feedConnection.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
