/*
 * Fills the activity's track-info fields from the item's title and description with the other
 * fields blank, cancels any pending lookup, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev936288.app1071765;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio627289 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio627289 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoLookup();
		activity.cancelTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll reset and flag are set before showDialog so the dialog opens with the new
		// content.
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
