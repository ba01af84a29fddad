/*
 * Stand-in for the statistics SDK's report content, which can't be had here: the keys and values
 * of one report, in the order they were put. It is left out of the packaged jar.
 */
package com.yy.hiidostatis.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatisContent {

    private final Map<String, String> mContent = new LinkedHashMap<>();

    public void put(String key, String value) {
        mContent.put(key, value);
    }

    public void put(String key, long value) {
        mContent.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        return mContent.toString();
    }
}
