/*
 * Keeps a screen's tracks with a current index and a shuffle permutation, and steps through them
 * in play order under the shuffle and repeat modes. PlaylistExpander builds a Playlist from
 * parallel string arrays, fetching podcast RSS feeds into remote items and filling order with
 * 0..n-1 before shuffling it. PlaylistFile saves a Playlist as one JSON object in private app
 * storage and reads it back in two steps, readHeader then readPlaylist, in that order, because
 * readPlaylist parses the object readHeader kept. items, order and currentIndex are written only
 * by this class and its nested classes.
 */
package com.valvofen.emhsn;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The tracks of one screen, its current index and its shuffle order. Indices are positions in the
 * list as shown; the shuffle order only decides what previous and next move to.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETION: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETION }

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public int version;
    /** The assets folder of bundled tracks. */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices: the play order when shuffling. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1, and
     * getCurrentItem then gives null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    public static boolean isLoggingEnabled() {
        return false;
    }

    /** True when some track of the arrays is a podcast feed with a file to expand. */
    public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // types and files are parallel: files must be at least as long as types, and each type
        // must name an AudioItem.Source, or the lookup throws IllegalArgumentException. An empty
        // or null file is not counted.
        for (int i = 0; i < types.length; i++) {
            if (sourceOf(types[i]) == AudioItem.Source.PODCAST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** "asset", "remote", "stream" or "podcast", in any case. */
    private static AudioItem.Source sourceOf(String type) {
        // Trimming and upper-casing with the root locale maps " Podcast" to PODCAST whatever the
        // device language. An unknown word makes valueOf throw IllegalArgumentException.
        return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.ROOT));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // AudioItem.matches decides the match, and the first hit wins, so duplicates give the
            // lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // The whole permutation is shuffled first, then the current index is pulled to the front,
        // so next from a fresh shuffle goes to order position 1. Integer.valueOf makes remove drop
        // that value rather than the element at that position. Example: order shuffled to [2,0,1]
        // with current 1 becomes [2,0], then [1,2,0].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int indexAt(int position) {
        // In SHUFFLE, order maps a play position to an item index; in SEQUENTIAL, position and
        // index are the same number.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        // With no current track both branches give -1, since order never holds -1. So next starts
        // at position 0 and previous sees position -2.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * Moves to the track after the current one in play order; with no current track, to the
     * first. After the last track OFF stops (false, the index stays), ALL_TRACKS wraps to the
     * first, and so does ONE_TRACK when asked by hand; a track ending in ONE_TRACK stays on it.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            // currentIndex is left as it is, so the caller plays the same item again.
            return true;
        }
        // Example, SEQUENTIAL with 3 items: from index 2, position 3 is past the end, so OFF
        // returns false while ALL_TRACKS and a manual ONE_TRACK go to 0. From -1, position 0 picks
        // index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before the current one in play order, wrapping unless repeat is OFF. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Stepping back from the first position, or from no current track, goes below 0. OFF then
        // returns false, and ONE_TRACK and ALL_TRACKS both wrap to the last play position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** The same logical playlist: same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isIdenticalTo(Object other) {
        // Compares references only, no fields.
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Each side walks its own play order under its own shuffle mode, comparing uris only.
            // A shuffled list therefore equals a sequential one whose items sit in that order.
            if (!TextUtils.equals(getUri(indexAt(position)), other.getUri(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from parallel track arrays (file, title, description, type). Building
     * fetches each podcast feed and puts in one item per entry that has an enclosure; a feed that
     * can't be read leaves no playlist.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public int version;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Each entry is {file, title, description, type}; build reads the type from slot 3 and the
         * file from slot 0.
         */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * Shown through isPending and isRunning, and volatile so another thread sees build's
         * updates. A cancelled build leaves it at RUNNING, so isCancelled is the check for that
         * case.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
        /** Set from another thread while build runs. */
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // The arrays are parallel: titles, descriptions and types must each be at least as
            // long as files, or the copy throws ArrayIndexOutOfBoundsException. Repeated calls
            // append, so tracks from later calls follow earlier ones.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** Null when cancelled or when a feed could not be read. */
        public Playlist build() {
            state = PlaylistFile.State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (String[] track : tracks) {
                // Cancellation is checked once per track, so a feed already being fetched finishes
                // before build returns null.
                if (isCancelled()) {
                    return null;
                }
                AudioItem.Source source = sourceOf(track[3]);
                if (source == AudioItem.Source.PODCAST) {
                    try {
                        // readFeed appends straight into items, so a feed's entries take this
                        // track's place in the list.
                        readFeed(track[0], playlist.items);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // One unreadable feed fails the whole build, and the items gathered so far
                        // are discarded with the playlist.
                        state = PlaylistFile.State.FAILED;
                        return null;
                    }
                } else {
                    // Each non-podcast track becomes one item, with the array's file as its uri
                    // and the type's source.
                    playlist.items.add(new AudioItem(track[0], track[1], track[2], source));
                }
            }
            if (isCancelled()) {
                return null;
            }
            // order starts as the identity 0..n-1. currentIndex is still -1 here, so shuffle pins
            // no track to the front.
            for (int i = 0; i < playlist.items.size(); i++) {
                playlist.order.add(i);
            }
            // Always a random order: the screens switch a built list to SHUFFLE by setting its mode.
            playlist.shuffle();
            state = PlaylistFile.State.FINISHED;
            return playlist;
        }

        /** RSS 2.0: one remote item per <item> with an <enclosure url>. */
        private static void readFeed(String feedUrl, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15-second connect and read limits stop a stalled feed from holding up build. A
            // timeout arrives as an IOException and fails the build.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or the stream
                // itself.
                parser.setInput(in, null);
                boolean inItem = false;
                String title = null, description = null, url = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                     event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Each <item> starts clean, so a field missing from one item never
                            // carries over from the item before it.
                            title = description = url = null;
                        } else if (inItem && "title".equals(tag)) {
                            // The inItem test skips titles outside an item, such as the channel's.
                            // nextText consumes through </title>, so the loop's next event follows
                            // it.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the enclosure's url attribute is used, and a later enclosure in
                            // the same item replaces an earlier one.
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item with no enclosure url is dropped; title and description may
                        // still be null in the ones kept.
                        if (!TextUtils.isEmpty(url)) {
                            items.add(new AudioItem(url, title, description, AudioItem.Source.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            // Only sets the flag: build sees it at its next per-track check and returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }
    }

    /** A playlist saved as JSON in the app's private files, with the time it was saved. */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to RUNNING as readHeader, readPlaylist or write begins and to FAILED when JSON
         * handling fails; readPlaylist and write set FINISHED on success.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in ms. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Null until readHeader succeeds; readPlaylist reads every field from it.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * write reads this playlist, so a file that is written needs this constructor; with the
         * no-argument one, playlist is null.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; FileNotFoundException when there is none. */
        public void readHeader(Context context, String name) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is buffered in memory, 8 KB per read, before any parsing.
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file with no numeric timestamp fails here, before any playlist field is looked
                // at.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /** The playlist of the file read by readHeader. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist playlist = new Playlist();
                // write's put with a null value leaves the key out, so optString with a null
                // fallback brings null fields back as null.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                // A missing version reads as 0.
                playlist.version = json.optInt("version");
                playlist.folder = json.optString("folder", null);
                // Mode names must match the enum constants exactly. An unknown name throws
                // IllegalArgumentException and a missing one JSONException, and both become an
                // IOException below.
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.getJSONObject(i);
                    AudioItem item = new AudioItem(object.optString("uri", null),
                            object.optString("title", null), object.optString("description", null),
                            AudioItem.Source.valueOf(object.getString("source")));
                    item.album = object.optString("album", null);
                    item.artist = object.optString("artist", null);
                    item.year = object.optString("year", null);
                    playlist.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    playlist.order.add(order.getInt(i));
                }
                // currentIndex is restored as stored, -1 included, so a list saved with no current
                // track reloads with none.
                playlist.currentIndex = json.getInt("currentIndex");
                state = State.FINISHED;
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public void write(Context context, String name) throws IOException {
            state = State.RUNNING;
            // The same value goes into the file and into this object, so a later readHeader of
            // this name returns it.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("version", playlist.version);
                json.put("folder", playlist.folder);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("album", item.album);
                    object.put("artist", item.artist);
                    object.put("year", item.year);
                    // The source is required on read, so it is always written; each item's source
                    // must be non-null here.
                    object.put("source", item.source.name());
                    items.put(object);
                }
                json.put("items", items);
                // The permutation is saved as it stands, so a shuffled list reloads with the same
                // play order.
                json.put("order", new JSONArray(playlist.order));
                json.put("currentIndex", playlist.currentIndex);
                // The text is complete before the file is opened, so a JSON error leaves any
                // existing file untouched.
                text = json.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name rather than appending.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            state = State.FINISHED;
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

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
