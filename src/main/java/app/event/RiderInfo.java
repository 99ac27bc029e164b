/*
 * Holds one rider search hit read from JSON: the athlete, the code from "cy3" and the horse, all
 * taken once at construction. It provides an upper-cased display name and builds a small request
 * object whose key and value depend on the search item type.
 */
package app.event;

import org.json.JSONObject;

import app.api.JsonUtils;
import com.dortalia.mobile.ui.SearchItem;

public class RiderInfo {
    private final String athlete;
    private final JSONObject json;
    private final String code;
    private final String horse;

    public RiderInfo(JSONObject json) {
        this.json = json;
        this.athlete = JsonUtils.getStringSafe(json, "ath");
        this.code = JsonUtils.getStringSafe(json, "cy3");
        this.horse = JsonUtils.getStringSafe(json, "horse");
    }

    public String getAthlete() {
        return athlete;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getCode() {
        return code;
    }

    /**
     * For example, athlete "ann" and horse "bolt" give "ANN BOLT".
     */
    public String getDisplayName() {
        return athlete.toUpperCase() + " " + horse.toUpperCase();
    }

    public String getHorse() {
        return horse;
    }

    public JSONObject toRequestJson(SearchItem.ItemType type) {
        JSONObject param = new JSONObject();
        String param_name = null;
        long param_value = 0;
        // type must be non-null, because switching on a null enum throws NullPointerException.
        switch (type) {
            case Athlete:
                param_name = "id";
                // An athlete request becomes {"id": ath_id}, while a horse request (below) becomes
                // {"dn": d}.
                param_value = JsonUtils.getLong(json, "ath_id");
                break;
            case Horse:
                param_name = "dn";
                param_value = JsonUtils.getLong(json, "d");
                break;
            // Other types return an empty object early, so putLong is never called with a null
            // name.
            default:
                return param;
        }
        JsonUtils.putLong(param, param_name, param_value);
        return param;
    }
}
