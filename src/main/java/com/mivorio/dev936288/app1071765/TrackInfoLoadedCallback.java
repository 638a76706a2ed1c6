package com.mivorio.dev936288.app1071765;

/**
 * Fills the activity's track-info fields from a fetched result, then removes dialog 3 and shows
 * dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio627289 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio627289 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.trackClearTrackInfoVariables();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// rather than null.
		if(trackinfo != null){
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}else{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfo();
		activity.showingTrackInfo = true;
		activity.resetTrackInfo();
		activity.showDialog(2);
	}
}
