/*
 * Takes the tag result on the main thread and fills Audio222052's track info fields from the item
 * and the tags. It then opens dialog 2. Unlike ShowBasicTrackInfo, it refreshes the views only
 * after the fields are set.
 */
package com.dorsalia.app.zrikaphone;

final class TrackTagsCallback implements TrackInfoCallback {
	final Audio222052 audio;
	final AudioItem item;
	TrackTagsCallback(Audio222052 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	audio.removeDialog(3);
    	audio.stopProgressUpdates();
    	audio.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, showing the item's title and description with
        // empty artist, album and year.
        if(trackinfo != null)
        {
        	// TrackInfo keeps a missing tag as null, so these fields can be null here, while a
        	// null result gives empty strings in the branch below.
        	audio.trackInfoArtist = trackinfo.artist;
        	audio.trackInfoAlbum = trackinfo.album;
        	audio.trackInfoYear = trackinfo.year;
        } else
        {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Every field must be set before prepareTrackInfo and showDialog(2), or the dialog shows
        // the previous item's data.
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }
}
