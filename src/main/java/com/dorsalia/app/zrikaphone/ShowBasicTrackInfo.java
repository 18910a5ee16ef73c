/*
 * Fills Audio222052's track info fields from the item alone, blanks artist, album, year and
 * SHOUTcast text, marks the info as showing and opens dialog 2. It works on dialogs and views, so
 * it must run on the main thread.
 */
package com.dorsalia.app.zrikaphone;

final class ShowBasicTrackInfo implements Runnable {
	final Audio222052 audio;
	final AudioItem item;
	ShowBasicTrackInfo(Audio222052 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Fallback that opens the same info dialog with only the item's title and description
		// filled in.
		audio.removeDialog(3);
    	audio.stopProgressUpdates();
    	audio.updateTrackInfoViews();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
