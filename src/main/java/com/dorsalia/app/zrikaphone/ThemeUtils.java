/*
 * Reads values from a context's theme. Colors and resource ids come through resolveAttribute, and
 * text colors come through obtainStyledAttributes with a fallback color. getThemedContext wraps a
 * context so that a different theme applies.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so data holds the final value rather than a reference
        // id.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * 0 when the theme doesn't set the attribute.
     */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getTextColorPrimary(Context context) {
        // Opaque black is used when the theme sets no primary text color.
        return getTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getTextColorSecondary(Context context, int defaultColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getTextColor(Context context, int attr, int defaultColor) {
        // Styled against the context's theme. The array is recycled once read and is not touched
        // afterwards.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
