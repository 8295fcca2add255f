/*
 * Models a playlist track: its uri, display text and tags, plus a Source kind that decides how
 * AudioService opens it. The item moves between components as a Parcelable, and matches and
 * areSame define track identity by uri, title and source.
 */
package com.valvofen.emhsn;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kind of a track, named in the screen's track-types array ("asset", "remote", ...). */
    public enum Source {
        /** A file bundled in the app's assets folder. */
        ASSET,
        /** A remote file, which can be downloaded. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** A podcast feed, expanded into its entries. */
        PODCAST;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    /**
     * album, artist and year start as null and are set afterwards, as createFromParcel does.
     */
    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that matches no real track. */
    public static AudioItem empty() {
        // Because its uri is null, this item matches nothing, not even another empty item, since
        // matches needs a non-null uri.
        return new AudioItem(null, null, null, Source.REMOTE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        return source == Source.REMOTE;
    }

    /** Played from the network, so its uri is worth sharing. */
    public boolean isStream() {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    public boolean matches(AudioItem other) {
        // description, album, artist and year are ignored, so an item re-read with new tags still
        // matches.
        return other != null && uri != null && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two null references, or the same object, count as the same; otherwise the first argument
        // must be non-null.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The write order here must match the read order in createFromParcel. The source travels
        // by its enum name.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
