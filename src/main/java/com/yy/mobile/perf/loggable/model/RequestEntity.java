/*
 * Request envelope for the log server, holding project, store and region routing fields, an encode
 * flag, and a content list whose records Gson serializes by their runtime classes.
 */
package com.yy.mobile.perf.loggable.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RequestEntity {
    @SerializedName("project")
    public String project;

    @SerializedName("logStore")
    public String logStore;

    @SerializedName("region")
    public String region;

    @SerializedName("encode")
    public int encode;

    @SerializedName("content")
    public List<Object> content;

    /**
     * content stays null until the first add.
     */
    public void addContentItem(Object obj) {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        content.add(obj);
    }
}
