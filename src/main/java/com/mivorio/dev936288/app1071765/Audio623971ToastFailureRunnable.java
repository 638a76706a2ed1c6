/*
 * Runnable that ends a failed track info lookup on Audio623971: it removes dialog 3, and a long
 * toast takes the place of the info dialog.
 */
package com.mivorio.dev936288.app1071765;

import android.widget.Toast;

final class Audio623971ToastFailureRunnable
  implements Runnable
{
  final Audio623971 outer;

  Audio623971ToastFailureRunnable(Audio623971 activity)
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
