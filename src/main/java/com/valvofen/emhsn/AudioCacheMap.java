/*
 * Holds per-uri cache state (download state, offline flag, stored file name, resume position) in
 * an insertion-ordered map guarded by the object's monitor. The loader, saver and updater move
 * this state to and from private files through writeTo and readFrom. Screens and workers change
 * entries through setters that create missing entries on demand, and state changes flow out
 * through statusListener.
 */
package com.valvofen.emhsn;

import android.net.Uri;

import com.valvofen.emhsn.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by the source uri. Every method locks the map, so it may be
 * used from the main thread and from workers at once; getItem hands out copies. setState and
 * setDownloaded report to statusListener outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean succeeded);
    }

    /** An empty map that stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache folder, under the app's files; AudioCacheService sets it in onCreate. */
    static volatile String directory;

    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    /**
     * LinkedHashMap keeps insertion order, so writeTo writes entries, and readFrom restores them,
     * in the order they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers must hold the lock. A missing key gets a fresh CacheItem that is stored before it is
     * returned, so the setters always change a stored entry.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.keepOffline = item.keepOffline;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    private void reportStatus(String key, CacheState state) {
        // The listener is read once into a local, so a listener cleared on another thread between
        // the check and the call can't lead to a call on null.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /** Sets the state, adding the entry when it is missing. */
    public void setState(String key, CacheState state) {
        synchronized (this) {
            // Only the write is locked; the report after it runs unlocked, so listener code never
            // holds this map up.
            itemFor(key).state = state;
        }
        reportStatus(key, state);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.keepOffline = downloaded;
            // The state is read back unchanged and reported, so a change of the download flag
            // reaches the listener as a status event carrying the entry's current state.
            state = item.state;
        }
        reportStatus(key, state);
    }

    /** True when the entry is marked downloaded and has a file name; the disk is not checked. */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keepOffline && item.fileName != null && item.fileName.length() > 0;
    }

    /** Stores the playback position to resume at. */
    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void setStorageName(String key, String name) {
        itemFor(key).fileName = name;
    }

    /** A bare file name for the uri: a hash of it, then its last path segment. */
    public String createStorageName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // toHexString prints the hash unsigned, so a negative hashCode gives eight hex digits with
        // no minus sign. Characters other than letters, digits, dot, underscore and hyphen become
        // underscores: a last segment "my song.mp3" becomes "<hex>_my_song.mp3", and a uri with no
        // path gives "<hex>_".
        return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String getDirectory() {
        return directory;
    }

    /** The cache folder joined with the entry's file name, or null when there is none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return null;
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /** Copies the entries of other into this map; other's entries win. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Other's entries are copied under its lock and then put in under this lock. Only one lock
        // is held at a time, so two maps merging into each other can't deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Writes the entries in the form readFrom reads. */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The format is the entry count, then for each entry the key, the state's enum name, the
        // offline flag, the file name (null written as an empty string) and the progress int. The
        // stream is flushed but not closed; the caller owns it.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.keepOffline);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Reads a map written by writeTo; it has no callbacks. */
    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map, and a stream that ends early throws
        // EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.state = CacheState.valueOf(in.readUTF());
            item.keepOffline = in.readBoolean();
            item.fileName = in.readUTF();
            // This turns the empty string that writeTo used for a null name back into null, so
            // both null and empty names come back as null.
            if (item.fileName.length() == 0) {
                item.fileName = null;
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
