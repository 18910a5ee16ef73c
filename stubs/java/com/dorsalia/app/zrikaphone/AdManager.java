package com.dorsalia.app.zrikaphone;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt here): it loads no ad, and the ad area stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void reset() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }
}
