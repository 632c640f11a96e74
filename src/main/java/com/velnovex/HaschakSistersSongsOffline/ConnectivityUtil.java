package com.velnovex.HaschakSistersSongsOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {
    /**
     * The application context, handed over by AudioCacheService when it is created.
     */
    static Context context;

    /**
     * True when ConnectivityManager reports a connected active network.
     */
    static public boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager == null ? null : manager.getActiveNetworkInfo());
        return info != null && info.isConnected();
    }
}
