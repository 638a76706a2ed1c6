package com.mivorio.dev936288.app1071765;

final class Audio627287$18 implements Runnable 
{
  final Audio627287 activity;
  final AudioItem item;

  Audio627287$18(Audio627287 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fallback shows dialog 2 with only the title and description, after cancelling the
    // pending lookup.
    activity.removeDialog(3);
    Audio627287.dismissTrackInfoProgress(activity);
    Audio627287.cancelTrackInfoLookup(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackUrl = item.description;
    Audio627287.updateTrackInfo(activity);
    activity.trackInfoDialogShown = true;
    activity.showDialog(2);
  }
}
