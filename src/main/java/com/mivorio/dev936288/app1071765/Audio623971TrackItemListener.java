/*
 * Listener that a MetadataFetchTask reports to for one Audio623971 item: a result goes to the
 * activity's showTrackInfo together with that item, and some errors record the uri on the
 * activity.
 */
package com.mivorio.dev936288.app1071765;

final class Audio623971TrackItemListener
  implements MetadataFetchTask.ItemListener
{
  final Audio623971 outer;
  final AudioItem item;

  Audio623971TrackItemListener(Audio623971 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the URI on the activity. Other error codes are ignored.
    if ((code == -3) || (code == -1))
      this.outer.lastBadUri = uri;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.outer.showTrackInfo(this.item, info);
  }
}
