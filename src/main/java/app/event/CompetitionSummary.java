/*
 * Holds a reduced view of a competition, read from the "competition" object nested inside the
 * given JSON. The constructor takes the name, status, time and code from that nested object, turns
 * the type code into a localized label, and derives a status color and label once. Only the outer
 * JSON, the status, the status color and label, and the type label have getters.
 */
package app.event;

import android.graphics.Color;

import com.dortalia.mobile.R;

import java.util.ArrayList;

import org.json.JSONObject;

import app.api.JsonUtils;
import app.race.ui.DialogUtil;

/**
 * Lightweight competition model wrapping the "competition" entry of a JSON object.
 */
public class CompetitionSummary {
    private int statusColor;
    private final JSONObject competition;
    private String statusLabel;

    private ArrayList items = new ArrayList();
    private JSONObject json;
    private final String name;
    private final String status;
    private final String time;
    private final String code;
    private String typeLabel;

    /**
     * All fields come from the nested "competition" object, while json keeps the outer object;
     * getJson returns that outer object.
     */
    public CompetitionSummary(JSONObject json) {
        // Every field below comes from this nested object. The outer object is kept separately in
        // json.
        competition = JsonUtils.getObject(json, "competition");
        this.json = json;
        name = JsonUtils.getStringSafe(competition, "name");
        status = JsonUtils.getStringSafe(competition, "status");
        time = JsonUtils.getStringSafe(competition, "time");
        code = JsonUtils.getStringSafe(competition, "code");

        String type = JsonUtils.getStringSafe(competition, "type");

        // The label stays empty for unknown types. Here "2m" maps to R.string.ftft, and "nc264" is
        // not among the listed codes, so it gets no label.
        typeLabel = "";

        if (type.equals("asc")) {
            typeLabel = DialogUtil.getResourceString(R.string.asc);
        }
        if (type.equals("acc")) {
            typeLabel = DialogUtil.getResourceString(R.string.acc);
        }
        if (type.equals("c")) {
            typeLabel = DialogUtil.getResourceString(R.string.c);
        }
        if (type.equals("jo")) {
            typeLabel = DialogUtil.getResourceString(R.string.jo);
        }
        if (type.equals("accum")) {
            typeLabel = DialogUtil.getResourceString(R.string.accum);
        }
        if (type.equals("2m")) {
            typeLabel = DialogUtil.getResourceString(R.string.ftft);
        }
        if (type.equals("2phsp")) {
            typeLabel = DialogUtil.getResourceString(R.string.twophsp);
        }
        if (type.equals("2ph")) {
            typeLabel = DialogUtil.getResourceString(R.string.twoph);
        }

        // As in Competition, the color and label are fixed at construction from status and change
        // only through the setters.
        setStatusColor(parseStatusColor(status));
        setStatusLabel(labelForStatus(status));
    }

    /**
     * Each of the five known statuses gets a fixed color, and anything else, including an empty
     * status, falls back to black.
     */
    private int parseStatusColor(String status) {
        int color = Color.BLACK;
        if (status.equals("planned")) {
            color = Color.parseColor("#01bc92");
        } else if (status.equals("open")) {
            color = Color.parseColor("#2ECC40");
        } else if (status.equals("closed")) {
            color = Color.parseColor("#EE9A00");
        } else if (status.equals("live")) {
            color = Color.parseColor("#2D82C9");
        } else if (status.equals("finished")) {
            color = Color.parseColor("#3562e0");
        }
        return color;
    }

    private String labelForStatus(String status) {
        // Each branch assigns a value, so this empty start is never returned. Any unknown status
        // ends up as comp_offline.
        String label = "";
        if (status.equals("planned")) {
            label = DialogUtil.getResourceString(R.string.comp_planned);
        } else if (status.equals("open")) {
            label = DialogUtil.getResourceString(R.string.comp_open);
        } else if (status.equals("closed")) {
            label = DialogUtil.getResourceString(R.string.comp_closed);
        } else if (status.equals("live")) {
            label = DialogUtil.getResourceString(R.string.comp_live);
        } else if (status.equals("finished")) {
            label = DialogUtil.getResourceString(R.string.comp_finished);
        } else {
            label = DialogUtil.getResourceString(R.string.comp_offline);
        }
        return label;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusColor() {
        return statusColor;
    }

    /**
     * This overrides the color derived in the constructor, and nothing here recomputes it from
     * status.
     */
    public void setStatusColor(int statusColor) {
        this.statusColor = statusColor;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }


    public String getTypeLabel() {
        return typeLabel;
    }
}
