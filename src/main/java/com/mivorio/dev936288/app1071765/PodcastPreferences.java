/*
 * Answers the player type for a context; the context is ignored and the answer is always STREAM.
 */
package com.mivorio.dev936288.app1071765;

import android.content.Context;

/**
 * The screens' player preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** STREAM is the only player type this app has. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
