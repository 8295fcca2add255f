/*
 * Provides the shared startup for the app's screens. onCreate installs the subclass layout through
 * the abstract setContentView hook. When the subclass enables a toolbar, it makes that toolbar the
 * support action bar and shows Up only if a parent is reachable. onPostCreate then reports the
 * toolbar's background colour through onToolbarSwatchReady. Subclasses answer the abstract
 * queries, and ParentChecker reads their parent class names to test whether any of them is an
 * activity declared in this app.
 */
package com.valvofen.emhsn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * before the screen's own onCreate code runs, then makes the layout's Toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent activity in this app that Up could go to. */
    public static class ParentChecker {
        /**
         * True when one of the screen's getParentClassNamesArray() names an activity of this
         * app. The style name the screens pass does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            PackageManager packageManager = activity.getPackageManager();
            // The cast requires the activity to be an AndromoActivity. The names are tried in
            // order, and the first one the package manager knows ends the search.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared as an activity of this package, so reaching the return means the
                    // name resolved.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, because the toolbar lives in it.
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is non-null right after setSupportActionBar, so the Up arrow
                // is shown exactly when isParentReachable answers true.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The screen's onCreate has built its controls, and the bound service has not answered yet: the
     * toolbar's colour is handed on now, before the service's state recolours shuffle and repeat.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a drawable of any other kind, or no
            // background, is reported as -1. No text colour is known here, so the second argument
            // is always -1.
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, -1);
        }
    }

    /** Shows the string as the screen's title, in the toolbar when there is one. */
    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes building the options menu the screen has inflated. The screens pass false for
     * flag, which adds nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // inflater and flag are ignored, and the result is whatever the framework's own
        // onCreateOptionsMenu gives for menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may load; the screens reload their content ad. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar is ready. backgroundColor is its background colour, textColor the colour for
     * text on it; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();
}
