package com.mivorio.dev936288.app1071765;

import android.widget.Toast;

final class Audio627287$19 implements Runnable 
{
  final Audio627287 activity;

  Audio627287$19(Audio627287 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // This shows an error toast instead of the track info dialog.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
