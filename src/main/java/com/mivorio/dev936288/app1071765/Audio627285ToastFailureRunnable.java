/*
 * Runnable that ends a failed track info lookup on Audio627285: it removes dialog 3, and a long
 * toast takes the place of the info dialog.
 */
package com.mivorio.dev936288.app1071765;

import android.widget.Toast;

final class Audio627285ToastFailureRunnable
  implements Runnable
{
  final Audio627285 outer;

  Audio627285ToastFailureRunnable(Audio627285 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
