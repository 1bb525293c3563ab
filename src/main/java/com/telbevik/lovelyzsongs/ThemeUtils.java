package com.telbevik.lovelyzsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme lookups for the toolbar and control colours.
 */
public class ThemeUtils {

    /**
     * The theme resource an attribute of the context's theme points at (e.g. toolbar_theme);
     * 0 when the attribute is unset.
     */
    public static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /**
     * The context's theme with the given theme (an overlay such as the toolbar theme) applied on
     * top.
     */
    public static Resources.Theme loadTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The active control colour of a theme: its primary text colour, which the toolbar also uses
     * for its title and icons.
     */
    public static int getThemeColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The inactive tint for an active colour: the same colour with its alpha scaled by the
     * theme's disabled alpha (one half when the theme has none).
     */
    public static int deriveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * The colour an attribute of the context's theme holds (e.g. colorPrimary); -1 when the
     * attribute is unset.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
