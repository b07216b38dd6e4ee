/*
 * Reads the active network through ConnectivityManager: whether it is connected, its type name,
 * and its DNS servers as address strings. Each call asks the system service again, so each result
 * reflects the network at that moment.
 */
package com.volcengine.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.util.List;

/** Reads the active network; the callers hold ACCESS_NETWORK_STATE. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }

    /** "WIFI", "MOBILE" and so on for the active network; "" when there is none. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /** The active network's DNS servers, empty when unknown. */
    public static String[] getDnsServers(Context context) {
        ConnectivityManager manager = connectivity(context);
        LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
        // With no link properties the result is an empty array rather than null, so callers can
        // loop over it without a check.
        if (properties == null) {
            return new String[0];
        }
        List<InetAddress> servers = properties.getDnsServers();
        String[] addresses = new String[servers.size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = servers.get(i).getHostAddress();
        }
        return addresses;
    }
}
