/*
 * Receives a track-info lookup result and copies it into the activity, then closes dialog 3 and
 * opens dialog 2. The title and description always come from the item.
 */
package com.mivorio.dev936288.app1071765;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio627289 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio627289 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if(info != null){
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}else{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.cancelTrackInfoLookup();
		activity.showDialog(2);
	}
}
