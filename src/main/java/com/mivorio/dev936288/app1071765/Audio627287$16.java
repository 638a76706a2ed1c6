package com.mivorio.dev936288.app1071765;

final class Audio627287$16 implements MetadataFetchTask.ItemListener 
{
  final Audio627287 activity;
  final AudioItem item;

  Audio627287$16(Audio627287 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Audio627287.showShoutcastInfo(activity, item, info);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 update the activity's status message. All other codes are ignored.
    if ((code == -3) || (code == -1))
      activity.statusMessage = uri;
  }
}
