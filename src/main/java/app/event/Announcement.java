/*
 * Builds a banner model from one JSON object. The message and secondary message are read as
 * localized strings, and the level and url as plain strings. The constructor derives a background
 * color from the level once, and it can be replaced later through the setter.
 */
package app.event;

import android.graphics.Color;

import org.json.JSONObject;

import app.api.JsonUtils;

/**
 * An announcement banner.
 */
public class Announcement {

    private int backgroundColor;
    private JSONObject json;
    private final String message;
    private final String secondaryMessage;
    private final String level;
    private final String url;

    public Announcement(JSONObject json) {
        this.json = json;
        message = JsonUtils.getLocalizedString(json, "message");
        secondaryMessage = JsonUtils.getLocalizedString(json, "secondary_message");
        level = JsonUtils.getStringSafe(json, "level");
        url = JsonUtils.getStringSafe(json, "url");

        // Any level other than "warn" or "info", including an empty one, keeps opaque white
        // (0xFFFFFFFF). Those two levels get fixed light tints.
        int backgroundColor = 0xFFFFFFFF;
        if (level.equals("warn")) {
            backgroundColor = Color.parseColor("#fbffb7");
        } else if (level.equals("info")) {
            backgroundColor = Color.parseColor("#eff6ff");
        }
        // The public setter is used here too, so a caller that overrides the color later follows
        // the same path.
        setBackgroundColor(backgroundColor);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getMessage() {
        return message;
    }

    public String getSecondaryMessage() {
        return secondaryMessage;
    }

    public String getUrl() {
        return url;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
