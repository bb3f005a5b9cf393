package com.vellelor.westlifefullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours of the app's themes for the screens' controls. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points to, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true resolves references to the final resource; 0 when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled with the given theme. */
    static Context getThemeStyle(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour, which the active controls take. */
    static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the active colour when the theme has none. */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = values.getColor(0, activeColor);
        // Recycled at once; the array must not be used afterwards.
        values.recycle();
        return color;
    }

    /** The colour a theme such as the toolbar's draws on: its window background colour. */
    static int getThemeColor(Context context, int styleResId) {
        return resolveColor(getThemeStyle(context, styleResId), android.R.attr.colorBackground);
    }

    /** Black or white, whichever reads better on the colour. */
    static int getContrastColor(int color) {
        // The weights sum to 1000, giving 0 to 255. Yellow (255,255,0) gives 225, so black; red
        // gives 76, so white.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness > 150 ? Color.BLACK : Color.WHITE;
    }

    /** Half the theme colour and half the active colour. */
    static int getMutedColor(int themeColor, int activeColor) {
        // Integer halves drop the fraction: black and white give 127. Color.rgb makes the result
        // opaque.
        return Color.rgb((Color.red(themeColor) + Color.red(activeColor)) / 2,
                (Color.green(themeColor) + Color.green(activeColor)) / 2,
                (Color.blue(themeColor) + Color.blue(activeColor)) / 2);
    }

    /** A colour attribute of the context's theme; 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // 0 is transparent black, returned when the attribute is absent.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
