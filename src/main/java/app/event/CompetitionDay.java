/*
 * Turns one day of competition JSON into a list of CompetitionSummary objects and a display title.
 * The title normally comes from the formatted "date". If formatting fails, it falls back to a
 * localized day label built from "day_index", followed by the raw date.
 */
package app.event;

import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

import app.api.AppLogger;
import app.api.JsonUtils;
import app.util.DateFormatter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompetitionDay {
    /**
     * This is package-visible and final, and getParticipants hands out this same list, so changes
     * made by callers show up here.
     */
    final ArrayList participants = new ArrayList();
    private String title;
    private JSONObject json;

    /**
     * One CompetitionSummary per "participants" entry, in array order.
     */
    public CompetitionDay(JSONObject day_json) {
        this.json = day_json;
        JSONArray jArray = JsonUtils.optArray(day_json, "participants");
        for(int k=0; k<jArray.length(); k++) {
            participants.add(new CompetitionSummary(JsonUtils.getObjectAt(jArray,k)));
        }
        // Logs the raw array length, which always equals the number of summaries added above.
        AppLogger.logDebug("SST-SCH", jArray.length() + " participant");

        String date = JsonUtils.getStringSafe(day_json, "date");
        // Catching Throwable means any failure in formatting, including runtime errors, leads to
        // the fallback title rather than aborting construction.
        try {
            this.setTitle(DateFormatter.formatLongDate(date));
        } catch (Throwable ex) {
            AppLogger.logWarning("SST-SCH", ex.getMessage() + " " + date);
            // day_index is read as a long and cast to int for the format argument. For example, a
            // day_index of 2 and a date "abc" give the resource text formatted with 2, followed by
            // " - abc".
            String dayLabel = String.format(ApplicationContext.getContext().getString(R.string.day_of_competition), (int) JsonUtils.getLong(day_json, "day_index"));

            this.setTitle(dayLabel + " - " + date);
        }
    }

    public ArrayList getParticipants() {
        return participants;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
