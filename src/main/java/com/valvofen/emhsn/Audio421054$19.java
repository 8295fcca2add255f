package com.valvofen.emhsn;

import android.widget.Toast;

final class Audio421054$19 implements
        Runnable {

    Audio421054$19(Audio421054 audio421054x) {
        this.outer = audio421054x;
    }

    /**
     * Dialog 3 is removed and only a long toast is shown. Dialog 2 is not opened.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Audio421054 outer;
}
