/*
 * Base screen that fixes the order of a screen's setup. onCreate calls the subclass's
 * setContentView first, then makes the toolbar the support action bar and shows Up only when the
 * subclass reports a reachable parent. onPostCreate then passes the theme's colorPrimary to
 * onToolbarSwatchReady. Selecting Up finishes the activity. ReachabilityChecker gives subclasses a
 * test for a reachable parent built on their parent class names.
 */
package com.dorsalia.app.zrikaphone;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar as action bar with its title and
 * Up button, and tells the subclass the toolbar's colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go Up to: one of its parent class names
     * other than its own.
     */
    static class ReachabilityChecker {
        /**
         * Returns true at the first listed parent whose full class name differs from the
         * activity's own. An empty array, or an array that names only the activity itself, gives
         * false.
         */
        boolean isParentReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String packageName = activity.getPackageName() + ".";
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // For example, the activity com.dorsalia.app.zrikaphone.Detail with the parents
                // {"Detail", "Home"} returns true at "Home".
                if (!activity.getClass().getName().equals(packageName + className)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * toolbarColor is the toolbar's background; -1 as playerColor lets the subclass take the
     * toolbar theme's text colour.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int playerColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before findViewById so that the toolbar view exists when it is looked up.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Without a reachable parent the Up arrow is hidden, and android.R.id.home is then
                // never selected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The swatch is handed on once the subclass has built its views in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The colour is read from the current theme attribute, so it follows whatever theme
            // the subclass applied before onPostCreate.
            onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The inflater and addCommonItems are ignored here; the call goes straight to the framework's
     * onCreateOptionsMenu with the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this activity and returns to whatever is below it on the back stack; it
            // does not start the parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
