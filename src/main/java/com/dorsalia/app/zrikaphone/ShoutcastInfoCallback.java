/*
 * Passes ShoutcastInfoTask's answers to Audio222052. A failure's text may be kept in lastBadHtml,
 * and every result goes to showTrackInfo with the item, including the empty result the task sends
 * after an error.
 */
package com.dorsalia.app.zrikaphone;

final class ShoutcastInfoCallback implements ItemCallback {
    final Audio222052 audio;
	final AudioItem item;

	ShoutcastInfoCallback(Audio222052 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html on the activity. All other codes are
        // ignored.
        switch(code)
        {
        default:
            return;

        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
    	this.audio.showTrackInfo(this.item, trackresult);
    }
}
