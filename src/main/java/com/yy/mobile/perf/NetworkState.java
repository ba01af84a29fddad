/*
 * Tracks the device's network type as one of the string constants and caches it in a static field.
 * A connectivity-change broadcast clears the cache and starts an AsyncTask that queries
 * ConnectivityManager off the main thread. Its result is stored and passed to the single
 * registered Callback. isNetworkAvailable reads only the cache, so it returns false until a lookup
 * has stored a known type.
 */
package com.yy.mobile.perf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.yy.mobile.perf.log.Log;

class NetworkState {
    private static BroadcastReceiver sNetworkBroadcastReceiver = new BroadcastReceiver() {
        private AsyncTask lastTask;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancelling the earlier lookup stops its onPostExecute from running, so a stale
            // result cannot overwrite a newer one. Its lookup itself may still finish.
            if (lastTask != null) {
                // cancel(true) may also interrupt the running lookup thread.
                lastTask.cancel(true);
            }

            // drop the cached type so the changed network is looked up again
            currNetworkType = null;

            lastTask = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    // Runs off the main thread, after any earlier lookup has finished. A cancelled
                    // lookup may still have cached its stale type, so clear the cache again and
                    // query ConnectivityManager.
                    currNetworkType = null;
                    // getCurrNetworkType also writes the cache for most results; onPostExecute
                    // then overwrites it with the same value on the main thread.
                    return getCurrNetworkType(PerfSDK.instance().getApplication());
                }

                @Override
                protected void onPostExecute(String s) {
                    currNetworkType = s;
                    lastTask = null;
                    if (networkChangedCallback != null) {
                        networkChangedCallback.notifyChanged(currNetworkType);
                    }
                }
            }.execute();
        }
    };

    /**
     * Only one callback is kept; a second registration replaces the first. Registration is tried
     * up to three times and stops at the first success. If all three attempts throw, the receiver
     * is left unregistered and no error is raised.
     */
    public static void registerNetworkChangeBroadcastReceiver(Context context, Callback callback) {
        networkChangedCallback = callback;
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        int retryTime = 0;
        while (retryTime < 3) {
            try {
                context.registerReceiver(NetworkState.sNetworkBroadcastReceiver, filter);
                return;
            } catch (Throwable t) {
                Log.e("", "");
                retryTime++;
            }
        }
    }

    public static void unregisterNetworkChangeBroadcastReceiver(Context context, Callback callback) {
        // The stored callback is cleared only if the caller passes the same instance that is
        // registered.
        if (callback == networkChangedCallback) {
            networkChangedCallback = null;
        }
        context.unregisterReceiver(NetworkState.sNetworkBroadcastReceiver);
    }

    /**
     * Static and single-valued, read in onPostExecute on the main thread.
     */
    private static Callback networkChangedCallback;

    public static final String TYPE_2G = "2g";

    public static final String TYPE_3G = "3g";

    public static final String TYPE_4G = "4g";

    public static final String TYPE_WIFI = "wifi";

    //未知，如：飞行模式之类
    public static final String TYPE_NONE = "unknown";

    /**
     * Null means "not looked up yet". getCurrNetworkType fills it, and every connectivity
     * broadcast resets it.
     */
    private static String currNetworkType = null;

    interface Callback{
        void notifyChanged(String currNetworkType);
    }

    public static boolean isNetworkAvailable() {
        // Reads only the cache: null, "unknown" or any other value gives false, and no lookup is
        // made here.
        return TYPE_WIFI.equals(currNetworkType)
                || TYPE_4G.equals(currNetworkType)
                || TYPE_3G.equals(currNetworkType)
                || TYPE_2G.equals(currNetworkType);
    }

    public static String getCurrNetworkType(Context context) {
        // A cached value is returned without a system query, so a stale type can only change
        // through the broadcast reset.
        if (currNetworkType != null) {
            return currNetworkType;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // The early TYPE_NONE returns here, at 348 and at 375 are not cached, so the next call
            // queries again.
            return TYPE_NONE;
        }
        NetworkInfo netInfo = null;
        // Any Throwable from the query is treated the same as having no active network.
        try {
            netInfo = cm.getActiveNetworkInfo();
        } catch (Throwable t) {
            netInfo = null;
        }

        if (netInfo == null) {
            return TYPE_NONE;
        }
        String nwtype = TYPE_NONE;
        int type = netInfo.getType();
        // WiMAX is reported as "wifi".
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX) {
            nwtype = TYPE_WIFI;
        } else if (type == ConnectivityManager.TYPE_MOBILE && netInfo != null) {
            int subtype = netInfo.getSubtype();
            // Subtypes are grouped by generation. For example, HSPAP and 1xRTT map to 3g, EDGE to
            // 2g, and LTE to 4g.
            if (subtype == TelephonyManager.NETWORK_TYPE_UMTS ||
                    subtype == TelephonyManager.NETWORK_TYPE_HSDPA ||
                    subtype == TelephonyManager.NETWORK_TYPE_EVDO_0||
                    subtype == TelephonyManager.NETWORK_TYPE_EVDO_A||
                    subtype == TelephonyManager.NETWORK_TYPE_HSUPA||
                    subtype == TelephonyManager.NETWORK_TYPE_HSPA ||
                    subtype == TelephonyManager.NETWORK_TYPE_EVDO_B||
                    subtype == TelephonyManager.NETWORK_TYPE_EHRPD||
                    subtype == TelephonyManager.NETWORK_TYPE_HSPAP||
                    subtype == TelephonyManager.NETWORK_TYPE_1xRTT) {
                nwtype = TYPE_3G;
            } else if(subtype == TelephonyManager.NETWORK_TYPE_GPRS ||
                    subtype == TelephonyManager.NETWORK_TYPE_EDGE ||
                    subtype == TelephonyManager.NETWORK_TYPE_CDMA ||
                    subtype == TelephonyManager.NETWORK_TYPE_IDEN) {
                nwtype = TYPE_2G;
            } else if (subtype == TelephonyManager.NETWORK_TYPE_LTE) {
                nwtype = TYPE_4G;
            } else {
                return TYPE_NONE;
            }
        }
        currNetworkType = nwtype;
        return currNetworkType;
    }
}
