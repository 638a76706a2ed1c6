/*
 * Runnable that ends a track info lookup on Audio623971 without any tags: it removes dialog 3,
 * drops the activity's task and item references, then fills the fields from the item alone and
 * opens dialog 2.
 */
package com.mivorio.dev936288.app1071765;

final class Audio623971ShowTrackInfoRunnable
  implements Runnable
{
  final Audio623971 outer;
  final AudioItem item;

  Audio623971ShowTrackInfoRunnable(Audio623971 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast
    // fields are all blanked.
    this.outer.removeDialog(3);
    this.outer.metadataTask = null;
    this.outer.gettingTrackItem = null;
    if (this.outer.metadataTask != null)
      this.outer.metadataTask.cancel(true);
    // The title and description come from the playlist item, so they show even though no tags were
    // read.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
