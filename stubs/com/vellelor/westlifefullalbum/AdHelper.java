package com.vellelor.westlifefullalbum;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the ad
 * container empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadInto(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
