package com.mivorio.dev936288.app1071765;

final class Audio627287$17 implements TrackInfoCallback 
{
  final Audio627287 activity;
  final AudioItem item;

  Audio627287$17(Audio627287 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    Audio627287.dismissTrackInfoProgress(activity);
    activity.trackTitle = item.title;
    // A null result blanks artist, album and genre so values from an earlier track are not shown.
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackUrl = item.description;
    Audio627287.updateTrackInfo(activity);
    activity.trackInfoDialogShown = true;
    Audio627287.cancelTrackInfoLookup(activity);
    activity.showDialog(2);
  }
}
