package com.valvofen.emhsn;

final class Audio421054$18 implements
        Runnable {

    Audio421054$18(Audio421054 audio421054x, final AudioItem
            audioItemx) {
        this.outer = audio421054x;
        this.item = audioItemx;
    }

    /**
     * Same sequence as the metadata callback, without any metadata. All four detail fields are
     * blanked.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.showTrackInfoDialog();
        // In this path prepareOptionsMenu runs before showingTrackInfo is set to true.
        outer.prepareOptionsMenu();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist =
                outer.trackInfoAlbum = outer.trackInfoYear =
                        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio421054 outer;
    private final AudioItem item;
}
