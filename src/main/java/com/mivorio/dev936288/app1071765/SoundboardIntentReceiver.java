package com.mivorio.dev936288.app1071765;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts but takes no action on them. The platform needs the public no-argument
 * constructor to create it.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {
    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
