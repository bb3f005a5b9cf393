package com.vellelor.westlifefullalbum;

import android.content.Context;

/** The app's name, for the share text. */
final class AppStrings {

    private AppStrings() {
    }

    /** The string resource of the app's label. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
