package com.valvofen.emhsn;

final class Audio421054$17 implements
        MetadataListener {

    Audio421054$17(Audio421054 audio421054x, final AudioItem
            audioItemx) {
        this.outer = audio421054x;
        this.item = audioItemx;
    }

    /**
     * Dialog 3 is removed first. The info fields must be filled before initTrackInfoDialog, which
     * runs before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata
                                                                trackMetadata) {
        outer.removeDialog(3);
        outer.showTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // When there is no metadata, artist, album and year all become empty. The shoutcast field
        // is always cleared.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        }
        else {
            outer.trackInfoArtist =
                    outer.trackInfoAlbum = outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.prepareOptionsMenu();
        outer.showDialog(2);
    }

    private final Audio421054 outer;
    private final AudioItem item;
}
