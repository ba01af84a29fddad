/*
 * Stand-in for the statistics SDK and its service, which can't be had here. It keeps only the
 * members the project calls: each report becomes one android.util.Log line under the tag
 * HiidoSDK, holding every value it received. It is left out of the packaged jar.
 */
package com.yy.hiidostatis.api;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class HiidoSDK {

    private static final String TAG = "HiidoSDK";
    private static final HiidoSDK sInstance = new HiidoSDK();

    public static HiidoSDK instance() {
        return sInstance;
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void reportStatisticContent(String act, StatisContent content) {
        Log.i(TAG, "reportStatisticContent act=" + act + " " + content);
    }

    public void reportReturnCode(int scode, String uri, long cost, String code) {
        Log.i(TAG, "reportReturnCode scode=" + scode + " uri=" + uri + " cost=" + cost + " code=" + code);
    }
}
