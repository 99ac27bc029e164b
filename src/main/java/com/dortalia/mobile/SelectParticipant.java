/*
 * Builds a rider's participation screen from the registrations held in SessionStore, grouping them
 * by day and then by horse into one flat row list for a ParticipantAdapter. While building, it
 * seeds a decisions object with one entry per day and horse, and stores it in SessionStore
 * together with a map of registration statuses. Taps go through applyDecision to the
 * SelectionHandler shared by one horse's rows on one day. submit reads the stored decisions back,
 * counts those still undecided into missingCount, and either shows a toast or posts them to the
 * API. initContent therefore has to run before submit.
 */
package com.dortalia.mobile;

import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.ParticipantAdapter;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.util.DateFormatter;
import app.api.JsonUtils;

import app.event.Horse;
import app.event.Registration;
import app.event.SelectionHandler;
import app.event.Day;

import app.menu.ActivityMenuItem;

import app.session.QrEnrollment;
import app.session.ResponseCallback;
import app.session.SessionStore;

import com.dortalia.mobile.ui.BaseWelcomeActivity;

public class SelectParticipant extends BaseWelcomeActivity {

    //==============================================================================================
    // Attributes
    //==============================================================================================

    private ParticipantAdapter adapter;
    /**
     * Count of decisions still undecided, as found by the last buildDecisionsPayload run. That
     * method only increments it, so submit resets it to zero first.
     */
    private int missingCount;

    //==============================================================================================
    // Internal UI methods
    //==============================================================================================

    private JSONObject buildDecisionsPayload() {
        // Collects every stored decision into an array and counts the undecided ones along the
        // way.
        JSONArray decisionList = new JSONArray();

        // org.json returns null from names() when the object has no keys, which is why the loop is
        // guarded.
        JSONArray decisionKeys = SessionStore.getDecisions().names();
        if (decisionKeys != null) {
            for (int i = 0; i < decisionKeys.length(); ++i) {
                JSONObject summaryEntry = SessionStore.getDecisions().optJSONObject(decisionKeys.optString(i));
                decisionList.put(summaryEntry);
                // A decision counts as missing only while it keeps the seeded default command, has
                // no true userEntered flag, and started from a "pending" status. An entry whose
                // initial status was "will_not_participate" is therefore never counted, nor is one
                // replaced by a will_participate choice.
                if (JsonUtils.getStringSafe(summaryEntry, "command").equalsIgnoreCase("will_not_participate_the_entire_day")
                    && !JsonUtils.optBoolean(summaryEntry, "userEntered")
                    && JsonUtils.getStringSafe(summaryEntry, "initialValue").equalsIgnoreCase("pending")) {
                    ++missingCount;
                }
                Log.i("SST-SLP", "decisions:" + summaryEntry.toString() + ":" + missingCount);
            }
        }

        // Besides the decisions, the payload carries the platform, package name and app version
        // code.
        JSONObject payload = new JSONObject();
        try {
            payload.put("platform", "android");
            payload.put("package", getPackageName());
            payload.put("version", QrEnrollment.getAppVersionCode());
            payload.put("decisions", decisionList);
            Log.i("SST-SLP", payload.toString(3));
        } catch (JSONException ignored) {
        }

        return payload;
    }

    //==============================================================================================
    // Inherited methods
    //==============================================================================================

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_participant;
    }

    @Override
    protected boolean isCardUser() {
        return true;
    }

    @Override
    protected void initContent() {
        configureToolbar(false, getString(R.string.confirm_participation), SessionStore.getFullName());

        // Rider name
        TextView textView = (TextView)findViewById(R.id.rider_name);
        textView.setText(SessionStore.getRiderName());

        // Holds mixed row types in display order: a formatted day label, then each horse, its
        // synthetic not-compete row and its registrations, with a menu item appended at the very
        // end.
        ArrayList<Object> list = new ArrayList<>();
        try {
            // Keys are the plain p_id for normal registrations and "waiting_list_" plus the p_id
            // for waiting-list ones. Values are the raw cs status, or "confirmed" or "pending" for
            // the waiting list.
            HashMap<String, String> statuses = new HashMap<>();
            ArrayList<Day> dayList = new ArrayList<>();
            // The map lets each day name create a single Day, and dayList keeps those Days for
            // sorting. Registrations with an empty "d" all fall into one unnamed day.
            HashMap<String, Day> dayMap = new HashMap<>();
            JSONObject decisions = new JSONObject();
            // Stored at once, so a failure below leaves this screen's decisions, not an earlier one's.
            SessionStore.setDecisions(decisions);

            JSONArray registrations = SessionStore.getParticipants();
            for (int i=0; i<JsonUtils.lengthOf(registrations); ++i) {
                final JSONObject obj = JsonUtils.getObjectAt(registrations, i);
                AppLogger.logDebug("SST-SLP", obj.toString());

                final Registration registration = new Registration(obj, Registration.CompeteStatus.WillCompete);
                // The p_id becomes the participation id, which later serves as the lookup key into
                // statuses.
                registration.setParticipationId(JsonUtils.getLong(obj, "p_id"));

                JSONObject content = JsonUtils.getObject(obj, "content");
                registration.setTitle(JsonUtils.getStringSafe(content, "comp"));

                String dayName = JsonUtils.getStringSafe(content, "d");
                Day day = dayMap.get(dayName);
                if (day == null) {
                    day = new Day(dayName);
                    dayList.add(day);
                    dayMap.put(dayName, day);
                }

                // The dorsal is zero-padded to four digits, so dorsal 7 on horse Luna gives "#0007
                // Luna". That label is passed to findOrAddHorse together with the content.
                String strDorsal = String.format("#%04d %s", JsonUtils.getLong(content, "dorsal"), JsonUtils.getStringSafe(content, "horse"));
                Horse horse = day.findOrAddHorse(strDorsal, content);
                horse.addRegistration(registration);

                boolean waitingList = JsonUtils.optBoolean(obj, "wl");
                // Only waiting-list registrations are enabled, and that flag selects which
                // statuses entry is read later.
                registration.setEnabled(waitingList);
                if (!waitingList) {
                    statuses.put(Long.toString(JsonUtils.getLong(obj, "p_id")), JsonUtils.getStringSafe(obj, "cs"));

                    Log.i("SST-SLP", "initial:" + obj.toString());

                    // There is one decision per day and horse; day "sat" with horse id 12 gives
                    // key "DEC_sat_12".
                    String decisionKey = String.format("DEC_%s_%d", day.getName(), horse.getHorseId());
                    // Only the first non-waiting registration of a horse on a day seeds the
                    // default, so initialValue comes from that registration's cs.
                    if (!decisions.has(decisionKey)) {
                        JSONObject decision = new JSONObject();
                        decision.put("day", day.getName());
                        decision.put("horse_id", horse.getHorseId());
                        decision.put("command", "will_not_participate_the_entire_day");
                        decision.put("initialValue", JsonUtils.getStringSafe(obj, "cs"));
                        decisions.put(decisionKey, decision);
                    }

                    // A will_participate registration replaces the entry with a concrete
                    // competition and p_id. If several registrations of the same horse and day
                    // have that status, the last one processed wins.
                    if (JsonUtils.getStringSafe(obj, "cs").equalsIgnoreCase("will_participate")) {
                        JSONObject decision = new JSONObject();
                        decision.put("day", day.getName());
                        decision.put("horse_id", horse.getHorseId());
                        decision.put("command", "will_participate");
                        decision.put("competition_id", JsonUtils.getLong(registration.getJson(), "c_id"));
                        decision.put("p_id", JsonUtils.getLong(registration.getJson(), "p_id"));
                        decisions.put(decisionKey, decision);
                    }
                } else {
                    String key =  "waiting_list_" + JsonUtils.getLong(obj, "p_id");
                    // A true cwl flag maps to "confirmed"; anything else, including a missing
                    // flag, maps to "pending".
                    statuses.put(key, JsonUtils.optBoolean(obj, "cwl") ? "confirmed" : "pending");
                    Log.i("SST-SLP", "==============>" + key + "=" + statuses.get(key));
                }
            }

            // Days are ordered by plain string comparison of the day name.
            Collections.sort(dayList, new Comparator<Day>() {
                @Override
                public int compare(Day t1, Day t2) {
                    return t1.getName().compareTo(t2.getName());
                }
            });

            for (Day day : dayList) {
                list.add(DateFormatter.formatDay(day.getName()));
                // Horses within a day are sorted by name with case-sensitive String.compareTo.
                Collections.sort(day.getHorses(), new Comparator<Horse>() {
                    @Override
                    public int compare(Horse t1, Horse t2) {
                        return t1.getHorseName().compareTo(t2.getHorseName());
                    }
                });

                for (Horse horse : day.getHorses()) {
                    final String waitingListPrefix = "waiting_list_";
                    // A horse with no registrations adds no rows at all, not even a header.
                    if (horse.getRegistrations().size() > 0 ) {
                        list.add(horse);
                        // One handler per horse and day ties the not-compete row to every
                        // registration of that horse, so decide can coordinate a choice among
                        // them.
                        SelectionHandler selectionHandler = new SelectionHandler();

                        // This synthetic row has no JSON and stands for skipping the whole day. It
                        // is added before the horse's registrations.
                        Registration notCompeteRow = new Registration(null, Registration.CompeteStatus.WillNotCompete);
                        notCompeteRow.setHorse(horse);
                        notCompeteRow.setDay(day);
                        list.add(notCompeteRow);
                        notCompeteRow.setSelectionHandler(selectionHandler);
                        selectionHandler.addEntrant(notCompeteRow);

                        // userEntered counts normal registrations whose status is pending,
                        // will_not_participate or will_participate, and notCompete counts only
                        // will_not_participate.
                        int userEntered = 0;
                        int notCompete = 0;
                        for (Registration registration : horse.getRegistrations()) {
                            if (registration.isEnabled()) {
                                // Enabled registrations are exactly the waiting-list ones, and
                                // each of those stored a prefixed key in the first loop, so a
                                // value is found here.
                                String value = statuses.get(waitingListPrefix + registration.getParticipationId());
                                Log.i("SST-SLP", "= USING IT =============>" + waitingListPrefix + registration.getParticipationId() + "=" + value);
                                // Both waiting-list states leave the row selected; only a
                                // confirmed one is also flagged.
                                if (value.equals("confirmed")) {
                                    // Waiting list confirmed
                                    registration.setFlagged(true);
                                    registration.setSelected(true);
                                    Log.i("SST-SLP", "Setting as confirmed");
                                } else {
                                    // Waiting list pending
                                    registration.setFlagged(false);
                                    registration.setSelected(true);
                                }
                            } else {
                                String value = statuses.get(Long.toString(registration.getParticipationId()));
                                // A missing or empty cs is treated the same as "pending".
                                if (value == null || value.length() == 0) {
                                    value = "pending";
                                }

                                boolean pendingToDecide = value.equals("pending");
                                // Any other status value leaves the row neither selected nor
                                // flagged and adds nothing to userEntered.
                                if (pendingToDecide || value.equals("will_not_participate")) {
                                    registration.setFlagged(false);
                                    registration.setSelected(true);
                                    userEntered++;
                                } else if (value.equals("will_participate")) {
                                    registration.setSelected(true);
                                    userEntered++;
                                    registration.setFlagged(true);
                                } else {
                                    registration.setFlagged(false);
                                    registration.setSelected(false);
                                }

                                if (value.equals("will_not_participate")) {
                                    ++notCompete;
                                }
                            }

                            registration.setHorse(horse);
                            registration.setDay(day);
                            registration.setSelectionHandler(selectionHandler);
                            list.add(registration);
                            selectionHandler.addEntrant(registration);
                            // The order is the row's index in the adapter list.
                            registration.setOrder(list.size() - 1);
                        }

                        // The not-compete row is selected when any registration of the horse was
                        // counted in userEntered.
                        notCompeteRow.setSelected(userEntered > 0);
                        // Waiting-list registrations count toward size() but never toward
                        // notCompete. Two registrations both set to will_not_participate give 2 ==
                        // 2 and a flagged row, but any waiting-list entry prevents the flag.
                        notCompeteRow.setFlagged(notCompete == horse.getRegistrations().size());
                    }
                }
            }

            // Reached only if the loop finishes; after a failure the previous registration statuses stay.
            SessionStore.setDecisions(decisions);
            SessionStore.setRegistrationStatuses(statuses);
        } catch (Throwable error) {
            // After a failure the rows added so far are still shown, and the menu item is still
            // appended below.
            AppLogger.logError("SST-SLP", error.getMessage(), error);
        }
        AppLogger.logDebug("SST-SLP", list.size() + " elements");

        list.add(new ActivityMenuItem(this));
        adapter = new ParticipantAdapter(this, list);

        ListView listView = (ListView)findViewById(R.id.menuList);
        listView.setAdapter(adapter);
    }

    //==============================================================================================
    // Public activity methods
    //==============================================================================================

    public int getMissingCount() {
        return missingCount;
    }

    /**
     * This relies on initContent having set a handler on every registration and not-compete row.
     * decide runs first and the adapter is refreshed afterwards.
     */
    public void applyDecision(Registration registration) {
        SelectionHandler handler = registration.getSelectionHandler();
        handler.decide(registration);
        handler.refreshAdapter(this, adapter);
    }

    public void submit() {
        // The reset is required because buildDecisionsPayload only adds to the counter. Without
        // it, repeated submits would accumulate counts.
        setMissingCount(0);
        JSONObject payload = buildDecisionsPayload();
        // Any undecided decision blocks the request entirely and shows a toast instead.
        if (getMissingCount() > 0) {
            Toast.makeText(this,
                    getString(R.string.missing_declarations),
                    Toast.LENGTH_SHORT).show();
        } else {
            showProgress();
            // The endpoint is the API base URL followed by the current item's "url" field.
            String url = SessionStore.getApiUrl() + JsonUtils.getStringSafe(SessionStore.getCurrentItem().getJson(), "url");
            ApiClient.requestAsync(ApiClient.HttpMethod.Post, url, payload, true, new ResponseCallback() {
                @Override
                public void onResult(ApiFailure error, JSONObject json) {
                    // Success requires both no failure and a non-null JSON body. Everything else
                    // goes to handleError with a Continue retry action.
                    if (error == null && json != null ) {
                        hideProgress();
                        showErrorMessage(R.string.confirm_success);
                    } else {
                        handleError(error, RetryAction.Continue);
                    }
                }
            });
        }
    }

    public void setMissingCount(int value) {
        missingCount = value;
    }
}
