package com.valvofen.emhsn;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for an ad service, which is not part of this app: it loads no ads and the ad
 * layout stays empty.
 */
public class AdManager {

    /** Would load a content ad into layout (which may be null); the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen restarts; the stand-in does nothing. */
    public static void onActivityRestart() {
    }
}
