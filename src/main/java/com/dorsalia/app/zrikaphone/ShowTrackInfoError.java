/*
 * Runs when a track info fetch fails. It works on Audio222052's dialogs and shows a toast, so it
 * belongs on the main thread.
 */
package com.dorsalia.app.zrikaphone;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	final Audio222052 audio;
	ShowTrackInfoError(Audio222052 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast. The info dialog is not
		// opened.
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
