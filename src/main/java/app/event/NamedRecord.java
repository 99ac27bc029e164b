/*
 * Reads an id from "id" and a name from "name" of a JSON object and keeps the object. No accessors
 * expose these values.
 */
package app.event;

import org.json.JSONObject;

import app.api.JsonUtils;

/**
 * Simple id/name pair record.
 */
public class NamedRecord {

    private final long recordId;
    private String recordName;
    private JSONObject json;

    public NamedRecord(JSONObject json) {
        this.json = json;
        recordId = JsonUtils.getLong(json, "id");
        recordName = JsonUtils.getStringSafe(json, "name");
    }
}
