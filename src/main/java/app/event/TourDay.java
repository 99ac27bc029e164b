/*
 * Builds one tour day from JSON. Each entry in "competitions" becomes a Competition. Those with an
 * empty court code go to the unscheduled list, and the rest go to one ArenaGroup per distinct
 * court code, created the first time that code appears. The arenas are then sorted by padded code.
 * The day label is formatted from "day_of_the_tour", with a fallback built from "day_index" if
 * formatting fails.
 */
package app.event;

import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.AppLogger;
import app.api.JsonUtils;
import app.util.DateFormatter;

/**
 * Represents one day of a tour event.
 * <p>Groups competitions by their {@link ArenaGroup} and flags unscheduled
 * competitions separately.</p>
 */
public class TourDay {
    final ArrayList unscheduled = new ArrayList();
    final ArrayList arenas = new ArrayList();
    private String day;
    private JSONObject json;

    public TourDay(JSONObject json) {
        this.json = json;

        JSONArray jsonArray = JsonUtils.optArray(json, "competitions");

        for (int x = 0; x < jsonArray.length(); x++) {
            JSONObject obj = JsonUtils.getObjectAt(jsonArray, x);
            Competition competition = new Competition(obj);

            ArrayList target = null;
            // An empty court code marks the competition as unscheduled, and it then belongs to no
            // arena.
            if (competition.getCourtCode().length() == 0) {
                target = unscheduled;
            } else {
                // locate an existing arena
                ArenaGroup arenagroup = null;

                // The search is linear over the groups created so far. Until the sort below, the
                // groups stay in first-seen order.
                for (Iterator iterator = arenas.iterator(); iterator.hasNext(); ) {
                    ArenaGroup candidate = (ArenaGroup) iterator.next();

                    if (competition.getCourtCode() != null && candidate.getCode() != null && candidate.getCode().equals(competition.getCourtCode())) {
                        arenagroup = candidate;
                        break;
                    }
                }

                // we need a new arena
                if (arenagroup == null) {
                    // The group's name comes from the first competition seen with this code. Later
                    // competitions on the same court with a different court name do not change it.
                    arenagroup = new ArenaGroup(ApplicationContext.getContext(), competition.getCourtCode(), competition.getCourtName());
                    arenas.add(arenagroup);
                }

                // getCompetitions returns the group's own list, so adding to target fills the
                // group directly. Competitions keep their JSON order within each group.
                target = arenagroup.getCompetitions();
            }
            target.add(competition);
        }

        // sort the arenas
        Collections.sort(arenas, new Comparator<ArenaGroup>() {
            @Override
            public int compare(ArenaGroup o1, ArenaGroup o2) {
                return o1.getPaddedCode().compareTo(o2.getPaddedCode());
            }
        });

        String day_of_the_tour = JsonUtils.getStringSafe(json, "day_of_the_tour");

        try {
            // Any exception from formatDay triggers the fallback: a warning is logged, then the
            // localized day_of_competition text with "day_index" is used, followed by the raw day
            // string.
            setDay(DateFormatter.formatDay(day_of_the_tour));
        } catch (Throwable e) {
            AppLogger.logWarning("SST-DAY", e.getMessage() + " " + day_of_the_tour);

            setDay(String.format(ApplicationContext.getContext().getString(R.string.day_of_competition), (int) JsonUtils.getLong(json, "day_index")) + " - " + day_of_the_tour);
        }
    }

    public ArrayList getUnscheduled() {
        return unscheduled;
    }

    public ArrayList getArenas() {
        return arenas;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }
}
