/*
 * Answers whether the device is online by asking ConnectivityManager for its active network;
 * having no active network (null) counts as offline, and so does one that exists but is not
 * connected.
 */
package jp.co.cytenex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    /**
     * True when there is an active network that is connected.
     */
    public static boolean hasNetworkConnection(Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
