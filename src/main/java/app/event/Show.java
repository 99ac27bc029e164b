/*
 * Turns one show's JSON into display data, and all work happens in the constructor. Each entry of
 * the "days" array becomes a TourDay and each entry of "events" becomes a NamedRecord. The
 * description, date range and week label strings are derived once from the raw fields. The setters
 * only overwrite these derived strings and never touch the stored JSON or the lists.
 */
package app.event;

import app.api.JsonUtils;
import app.util.DateFormatter;
import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Show {
    private String name;
    private String weekLabel;
    private String dateRange;
    private String description;
    /**
     * Filled once by the constructor in array order; getDays returns this same list, not a copy.
     */
    private ArrayList days = new ArrayList();
    private JSONObject json;
    private ArrayList events = new ArrayList();

    public Show(JSONObject show) {

        this.json = show;
        JSONArray daysArray = JsonUtils.optArray(show, "days");
        for (int i = 0; i < daysArray.length(); ++i) {
            days.add(new TourDay(JsonUtils.getObjectAt(daysArray, i)));
        }

        JSONArray eventsArray = JsonUtils.optArray(show, "events");
        for (int i = 0; i < eventsArray.length(); ++i) {
            events.add(new NamedRecord(JsonUtils.getObjectAt(eventsArray, i)));
        }

        setName(JsonUtils.getStringSafe(show, "name"));

        setDescription(JsonUtils.getStringSafe(show, "description"));
        // An empty description falls back to the show name, so a show with only a name still shows
        // some text.
        if (getDescription().equals("")) {
            setDescription(getName());
        }
        // Both ends go through DateFormatter and are joined with " - ", giving a range such as
        // "<start> - <end>".
        setDateRange(DateFormatter.formatDate(JsonUtils.getStringSafe(show, "start_at")) + " - " + DateFormatter.formatDate(JsonUtils.getStringSafe(show, "end_at")));
        String labelWeek = "";
        // A non-empty virtual_week_code wins. The label becomes the virtual tour name, then " - ",
        // then the show_week resource formatted with that code. Otherwise the resource is
        // formatted with week_index, for example 3 gives show_week formatted with "3".
        if (JsonUtils.getStringSafe(show, "virtual_week_code").length() > 0) {
            labelWeek = JsonUtils.getStringSafe(show, "virtual_tour_name") + " - " + String.format(ApplicationContext.getContext().getString(R.string.show_week), JsonUtils.getStringSafe(show, "virtual_week_code"));
        } else {
            long weekIndex = JsonUtils.getLong(show, "week_index");
            // week_index is read as a long and cast to int before it becomes a string.
            labelWeek = String.format(ApplicationContext.getContext().getString(R.string.show_week), Integer.toString((int) weekIndex));
        }
        setWeekLabel(labelWeek);
    }

    public ArrayList getDays() {
        return days;
    }

    public String getName() {
        return name;
    }

    public String getWeekLabel() {
        return weekLabel;
    }

    public String getDateRange() {
        return dateRange;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWeekLabel(String weekLabel) {
        this.weekLabel = weekLabel;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public void setDescription(String description) {
        this.description = description;
    }


}
