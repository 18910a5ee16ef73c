/*
 * Looks up a screen's title by its index in the activity_000_classes array. The package name, a
 * dot and the class name at that index are resolved as an activity component, and that activity's
 * manifest label is loaded; an index out of range, or an activity the package manager does not
 * know, gives the application's label instead.
 */
package com.dorsalia.app.zrikaphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the activities in the parent classes array, as their manifest labels give them.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The app's label for an index outside the array.
     */
    static String get(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                // A class name of "Player", for example, becomes the component class
                // com.dorsalia.app.zrikaphone.Player.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
