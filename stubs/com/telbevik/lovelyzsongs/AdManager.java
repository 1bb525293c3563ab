package com.telbevik.lovelyzsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads are loaded, so the ad area (contentAdLayout) stays empty.
 */
public class AdManager {

    /**
     * Would load a banner into the container; the stand-in leaves the container empty.
     */
    public static void loadAds(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads when a screen restarts; the stand-in has none to refresh.
     */
    public static void restart() {
    }
}
