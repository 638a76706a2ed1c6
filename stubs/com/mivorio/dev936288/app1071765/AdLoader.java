package com.mivorio.dev936288.app1071765;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's door to its ad service, which is not rebuilt here: it loads no ad and
 * leaves R.id.contentAdLayout empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    /** Would fill layout with a content ad. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would load fresh ads when a screen comes back. */
    static void refresh() {
    }
}
