package com.yy.mobile.perf.log;

/**
 * The app's logger, handed to PerfSDK.init. Each SDK line arrives here already formatted.
 */
public interface ILog {

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    /**
     * @param t the error that goes with the line, or null
     */
    void e(String tag, String msg, Throwable t);
}
