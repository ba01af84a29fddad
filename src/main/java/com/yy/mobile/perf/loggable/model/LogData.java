/*
 * Models one error-log record as Gson writes it: device, user, app and network fields under the
 * serialized names shown, plus a growable list of InfoItem entries. The list is created on first
 * add. Once InfoListTypeAdapter is registered with Gson for InfoList<InfoItem>, it writes that
 * list as a single JSON string instead of a nested array.
 */
package com.yy.mobile.perf.loggable.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogData {

    @SerializedName("datatype")
    public int datatype = 0;

    @SerializedName("devId")
    public String devId;

    @SerializedName("plat")
    public String plat;

    @SerializedName("net")
    public String net;

    @SerializedName("uid")
    public long uid;

    @SerializedName("app")
    public String app;

    @SerializedName("osVer")
    public String osVer;

    @SerializedName("model")
    public String model;

    @SerializedName("ver")
    public String ver;

    @SerializedName("phoneNum")
    public String phoneNum;

    @SerializedName("rev1")
    public String rev1;

    @SerializedName("rev2")
    public String rev2;

    @SerializedName("info")
    public InfoList<InfoItem> infoItemList;

    /**
     * The list is created on first use, so a record that never gets an item keeps infoItemList
     * null.
     */
    public void addInfoItem(InfoItem infoItem) {
        if (infoItemList == null) {
            infoItemList = new InfoList<InfoItem>();
        }
        infoItemList.add(infoItem);
    }

    /**
     * Appends the items in order; a null list makes addAll throw after the empty InfoList has been
     * created.
     */
    public void addInfoItemList(List<InfoItem> list) {
        if (infoItemList == null) {
            infoItemList = new InfoList<InfoItem>();
        }
        infoItemList.addAll(list);
    }

    /**
     * A distinct type lets an adapter registered for it apply to this field without affecting
     * other ArrayLists.
     */
    public static class InfoList<T> extends ArrayList<T> {
    }

    public static class InfoListTypeAdapter extends TypeAdapter<InfoList<InfoItem>> {

        @Override
        public void write(JsonWriter out, InfoList<InfoItem> value) throws IOException {
            if (value != null) {
                Gson gson = new Gson();
                String json = gson.toJson(value);
                out.value(json);
            } else {
                out.value("");
            }
        }

        @Override
        public InfoList<InfoItem> read(JsonReader in) throws IOException {
            return null;
        }
    }

}
