/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev936288.app1071765;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {
	final Audio627289 activity;

	ToastFailureRunnable(Audio627289 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
