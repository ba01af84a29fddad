package com.yy.mobile.perf.loggable.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;

/**
 * One common-log record. The SerializedName values are the keys the server receives.
 */
public class CommonLogData {

    @SerializedName("info")
    public InfoMap<String, String> info;

    public static class InfoMap<K, V> extends HashMap<K, V> {
    }

    /**
     * Writes the map as a string holding its own JSON, for example "info":"{...}". A null map
     * becomes "". Reading always returns null.
     */
    public static class InfoMapTypeAdapter extends TypeAdapter<InfoMap<String, String>> {

        @Override
        public void write(JsonWriter out, InfoMap<String, String> value) throws IOException {
            if (value != null) {
                out.value(new Gson().toJson(value));
            } else {
                out.value("");
            }
        }

        @Override
        public InfoMap<String, String> read(JsonReader in) throws IOException {
            return null;
        }
    }
}
