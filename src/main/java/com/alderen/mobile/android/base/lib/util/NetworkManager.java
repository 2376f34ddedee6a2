/*
 * Returns true when either the Wi-Fi or the mobile network reports CONNECTED, and false otherwise
 * or when the check throws.
 */
package com.alderen.mobile.android.base.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {

    public static boolean isConnected(Context context) {
        boolean connect = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (NetworkInfo.State.CONNECTED == wifi) {
                connect = true;
            }
            NetworkInfo.State mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (NetworkInfo.State.CONNECTED == mobile) {
                connect = true;
            }
        } catch (Exception e) {
            // The exception is logged through LogUtil's two-argument log, and the method returns
            // the value connect held when it was thrown.
            LogUtil.log(NetworkManager.class.getName(), "isConnected:" + e.toString());
        }
        return connect;
    }

}
