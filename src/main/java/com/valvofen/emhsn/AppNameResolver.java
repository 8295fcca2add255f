/*
 * Looks up the app label's string resource from the ApplicationInfo and turns a string resource id
 * into text.
 */
package com.valvofen.emhsn;

import android.content.Context;

/** The app's label. */
public class AppNameResolver {

    /** The string resource of the app's label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
