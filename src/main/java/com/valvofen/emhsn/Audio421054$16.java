package com.valvofen.emhsn;

final class Audio421054$16 implements
        RemoteProbeTask.LoadCallback {

    Audio421054$16(Audio421054 audio421054x, final AudioItem
            audioItemx) {
        this.outer = audio421054x;
        this.item = audioItemx;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.onExtendedTrackInfo(item, streamInfo);
    }

    /**
     * Only response codes -3 and -1 record the url as lastBadUrl. Any other code is ignored.
     */
    @Override
    public final void onError(String url, int responseCode) {
        if ((responseCode == -3) ||
                (responseCode == -1)) {
            outer.lastBadUrl = url;
        }
    }

    private final Audio421054 outer;
    private final AudioItem item;
}
