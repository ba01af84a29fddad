package com.yy.mobile.perf.loggable.model;

/**
 * One key and value of a LogData's info list.
 */
public class InfoItem {

    public String key;

    public String value;
}
