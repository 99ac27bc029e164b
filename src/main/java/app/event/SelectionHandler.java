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
     * Writes the status under "waiting_list_<participation id>" (id 42 gives "waiting_list_42") in
     * both the registration statuses and the decisions. A later call for the same entrant overwrites
     * the earlier one.
     */
    private void saveWaitingList(Registration entrant, String status) {
        // for registration statuses

        String key = "waiting_list_" + entrant.getParticipationId();

        SessionStore.getRegistrationStatuses().put(key, status);

        JSONObject entry = new JSONObject();

        JsonUtils.putString(entry, "value", status);
        JsonUtils.putString(entry, "command", "waiting_list");
        JsonUtils.putLong(entry, "p_id", entrant.getParticipationId());

        JsonUtils.putObject(SessionStore.getDecisions(), key, entry);
    }

    public void addEntrant(Registration entrant) {
        selected.add(entrant);
    }

    public void refreshAdapter(SelectParticipant selectParticipant, ParticipantAdapter adapter) {
        adapter.notifyDataSetChanged();
    }

    /**
     * An enabled entrant only toggles its own flag and returns before the DEC record is written.
     * Otherwise, every other selected entrant is unflagged, and entrant is flagged only if it is
     * selected.
     */
    public void decide(Registration entrant) {
        if (entrant.isEnabled()) {
            if (entrant.isFlagged()) {
                // clear because set already
                entrant.setFlagged(false);
                // de-select this entrant
                saveWaitingList(entrant, "pending");
            } else {
                // set this on
                entrant.setFlagged(true);
                // save that we are participating
                saveWaitingList(entrant, "confirmed");
            }
            return;
        }

        else {
            // clear the waiting list for this combination
            for (Iterator iterator = selected.iterator(); iterator.hasNext(); ) {
                Registration next = (Registration) iterator.next();

                // the selected one
                if (next == entrant) {
                    if (next.isSelected()) {
                        next.setFlagged(true);
                    }
                } else {
                    next.setFlagged(false);
                }

                // we have selected someone else so just clear
                if (next.isEnabled() && entrant.getCompeteStatus() == Registration.CompeteStatus.WillNotCompete) {
                    saveWaitingList(next, "pending");
                }
            }
        }

        // generate the dec string
        String decKey = String.format("DEC_%s_%d", entrant.getDay().getName(), entrant.getHorse().getHorseId());

        try {
            // An existing record is reused, so fields not set below keep their earlier values.
            JSONObject decision = SessionStore.getDecisions().optJSONObject(decKey);

            if (decision == null) {
                decision = new JSONObject();
            }

            decision.put("day", entrant.getDay().getName());
            decision.put("horse_id", entrant.getHorse().getHorseId());
            decision.put("horse_name", entrant.getHorse().getHorseName());

            decision.put("userEntered", true);

            // There is no default branch: any other state leaves "command" as previously stored,
            // or absent.
            switch (entrant.getCompeteStatus()) {
                case WillCompete:
                    // the status
                    decision.put("command", "will_participate");

                    // the p_id
                    decision.put("competition_id", JsonUtils.getLong(entrant.getJson(), "c_id"));
                    decision.put("p_id", JsonUtils.getLong(entrant.getJson(), "p_id"));
                    break;

                case WillNotCompete:
                    decision.put("command", "will_not_participate_the_entire_day");
            }

            SessionStore.getDecisions().put(decKey, decision);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
