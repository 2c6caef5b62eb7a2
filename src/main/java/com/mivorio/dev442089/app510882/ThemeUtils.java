package com.mivorio.dev442089.app510882;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads colours and styles from the current theme and from theme overlays. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the theme attribute names, or 0 when the theme has none. */
    static int getColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, 0);
    }

    /** The style resource that the theme attribute names, or 0 when the theme has none. */
    static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style laid over it. */
    static Resources.Theme getThemeStyle(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The primary text colour of the style. */
    static int getStyleColor(Resources.Theme theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The accent colour of the style, or the given colour when it has none. */
    static int getAccentColor(Resources.Theme theme, int defaultColor) {
        return resolveColor(theme, R.attr.colorAccent, defaultColor);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
    }
}
