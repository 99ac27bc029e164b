package app.event;

import com.dortalia.mobile.SelectParticipant;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import adapter.ParticipantAdapter;
import app.api.JsonUtils;
import app.session.SessionStore;

/**
 * Tracks selected entrants and records their participation decisions.
 */
public class SelectionHandler {

    /**
     * Entrants walked by decide for a non-enabled entrant; filled only through addEntrant.
     */
    ArrayList selected = new ArrayList();

    /**
     * Writes the status under "waiting_list_<timestamp>" (timestamp 42 gives "waiting_list_42") in
     * both the image key map and the summary data. A later call for the same entrant overwrites
     * the earlier one.
     */
    private void saveWaitingList(Registration entrant, String status) {
        // for image keys

        String key = "waiting_list_" + entrant.getTimestamp();

        SessionStore.getImageKeys().put(key, status);

        JSONObject put = new JSONObject();

        JsonUtils.putString(put, "value", status);
        JsonUtils.putString(put, "command", "waiting_list");
        JsonUtils.putLong(put, "p_id", entrant.getTimestamp());

        JsonUtils.putObject(SessionStore.getSummaryData(), key, put);
    }

    public void addEntrant(Registration e) {
        selected.add(e);
    }

    public void refreshAdapter(SelectParticipant selectParticipant, ParticipantAdapter adapter) {
        adapter.notifyDataSetChanged();
    }

    /**
     * An enabled entrant only toggles its own flag and returns before the DEC record is written.
     * Otherwise, every other selected entrant is unflagged, and e is flagged only if it is
     * selected.
     */
    public void decide(Registration e) {
        if (e.isEnabled()) {
            if (e.isFlagged()) {
                // clear because set already
                e.setFlagged(false);
                // de-select this entrant
                saveWaitingList(e, "pending");
            } else {
                // set this on
                e.setFlagged(true);
                // save that we are participating
                saveWaitingList(e, "confirmed");
            }
            return;
        }

        else {
            // clear the waiting list for this combination
            for (Iterator iterator = selected.iterator(); iterator.hasNext(); ) {
                Registration next = (Registration) iterator.next();

                // the selected one
                if (next == e) {
                    if (next.isSelected()) {
                        next.setFlagged(true);
                    }
                } else {
                    next.setFlagged(false);
                }

                // we have selected someone else so just clear
                if (next.isEnabled() && e.getCompeteStatus() == Registration.CompeteStatus.WillNotCompete) {
                    saveWaitingList(next, "pending");
                }
            }
        }

        // generate the dec string
        String dec_string = String.format("DEC_%s_%d", e.getTeam().getName(), e.getHorse().getHorseId());

        try {
            // An existing record is reused, so fields not set below keep their earlier values.
            JSONObject jo = SessionStore.getSummaryData().optJSONObject(dec_string);

            if (jo == null) {
                jo = new JSONObject();
            }

            jo.put("day", e.getTeam().getName());
            jo.put("horse_id", e.getHorse().getHorseId());
            jo.put("horse_name", e.getHorse().getHorseName());

            jo.put("userEntered", true);

            // There is no default branch: any other state leaves "command" as previously stored,
            // or absent.
            switch (e.getCompeteStatus()) {
                case WillCompete:
                    // the status
                    jo.put("command", "will_participate");

                    // the p_id
                    jo.put("competition_id", JsonUtils.getLong(e.getJson(), "c_id"));
                    jo.put("p_id", JsonUtils.getLong(e.getJson(), "p_id"));
                    break;

                case WillNotCompete:
                    jo.put("command", "will_not_participate_the_entire_day");
            }

            SessionStore.getSummaryData().put(dec_string, jo);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
