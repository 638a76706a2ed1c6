/*
 * Callback that shows the tags read for one playlist item in Audio627285's dialog 2. It removes
 * dialog 3, drops the activity's task and item references, and copies the title, artist, album and
 * year into the activity's fields before it shows the dialog.
 */
package com.mivorio.dev936288.app1071765;

final class Audio627285TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio627285 outer;
  final AudioItem item;

  Audio627285TrackInfoLoadedCallback(Audio627285 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoItem = null;
    // The title always comes from the item and never from the tags, so the dialog is headed by the
    // playlist name.
    this.outer.trackInfoTitle = this.item.title;
    // Null track info leaves artist, album and year as empty strings rather than null. The
    // Shoutcast field is always cleared, and the description always comes from the item.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    if (this.outer.trackInfoTask != null)
      this.outer.trackInfoTask.cancel(true);
    this.outer.showDialog(2);
  }
}
