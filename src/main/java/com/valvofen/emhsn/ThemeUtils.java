/*
 * Static helpers that read values from a context's theme, either by resolving an attribute to a
 * resource id or by reading it as a colour from a styled attribute array.
 */
package com.valvofen.emhsn;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from themes. */
public class ThemeUtils {

    /** The resource id the theme attribute points at, 0 when none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute that points at another attribute yields the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme applied over its own. */
    public static Context wrapContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = array.getColor(0, fallback);
        // The array goes back to a shared pool here and must not be read after recycle.
        array.recycle();
        return color;
    }

    /** The colour the theme attribute gives, 0 when none. */
    public static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // A missing attribute gives 0, which cannot be told apart from a fully transparent colour.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
