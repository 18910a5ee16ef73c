/*
 * Reads the user's playback mode from the default shared preferences, where it is stored by enum
 * name.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The mode stored under "playback_mode" in the default preferences, STREAM when none is.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlaybackMode
        // constant.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
