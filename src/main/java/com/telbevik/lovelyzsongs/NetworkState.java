package com.telbevik.lovelyzsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The device's network and cache storage state, for code that has no Context at hand. Safe to call
 * from any thread.
 */
public class NetworkState {

    /**
     * True when the active network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when queued items may be downloaded without the user asking: the network is connected.
     */
    static boolean isDownloadAllowed() {
        return isAvailable();
    }

    /**
     * True when cached files may be used, that is, when the cache folder is there. When it is not,
     * no cached file can exist and every downloaded flag may be cleared without a file check.
     */
    static boolean allowsCleanup() {
        File folder = AudioCacheMap.cacheFolder();
        return folder != null && folder.isDirectory();
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = getAppContext();
        return context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /**
     * The app's Application, from ActivityThread.currentApplication(). That method is not part of
     * the public SDK, so it is called by reflection; it is static, may be called from any thread and
     * returns null only before the Application exists. The app has no Application class of its own
     * that could hand the context over instead.
     */
    static Context getAppContext() {
        try {
            Method currentApplication = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication");
            return (Context) currentApplication.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            return null;
        }
    }
}
