package com.yy.mobile.perf.collect;

import android.app.Application;

/**
 * The collecter that PerfSDK.getCollecter hands out, built once with the first init's values.
 */
public class Collecter {

    public Collecter(Application application, String appId, String version) {
    }
}
