package com.telbevik.lovelyzsongs;

import android.content.Context;

/**
 * The application's label.
 */
public class AppInfo {

    /**
     * The string resource of the application label (the manifest's android:label).
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
