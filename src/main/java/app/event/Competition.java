/*
 * Models one competition of a tour day, built from its JSON object. The constructor reads the
 * fixed details, takes the court name and code from the nested "court" object, turns the type code
 * into a localized label, and derives a status color and label. The live part takes two steps:
 * setLiveData stores a live response, then refreshParticipants parses it into a message, the feed
 * and result URLs, all participants, and three sorted lists for results, competitors and reserves.
 * Those calls must come in that order. Until refreshParticipants has run, the participant, result,
 * competitor and reserve getters return null.
 */
package app.event;

import android.graphics.Color;

import com.dortalia.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.JsonUtils;
import app.race.ui.DialogUtil;

/**
 * Represents one competition within a tour day.
 * <p>Holds the competition's details and its live data: participants,
 * results, competitors, reserves and messages.</p>
 */
public class Competition {

    private int statusColor;
    private String liveFeedUrl;
    private JSONObject json;
    private String typeLabel;
    private final long eventId;
    private final String name;
    private String eventName;
    private final String status;

    private final String time;
    private final String day;
    private final String code;
    private String statusLabel;
    private String liveResultsUrl;
    /**
     * competitors, participants, results and reserves stay null until refreshParticipants runs,
     * and each run swaps in new lists rather than refilling the old ones.
     */
    private ArrayList competitors;
    private ArrayList participants;
    private JSONObject liveData;
    private final String courtName;
    private final String courtCode;
    private ArrayList results;
    private String diagramUrl;
    /**
     * This is the only list created up front. refreshParticipants clears and refills this same
     * instance, so a list obtained earlier from getMessages changes with each refresh.
     */
    private ArrayList messages = new ArrayList();
    private ArrayList reserves;

    public Competition(JSONObject json) {
        this.json = json;
        eventId = JsonUtils.getLong(json, "event");

        name = JsonUtils.getStringSafe(json, "name");
        eventName = JsonUtils.getStringSafe(json, "event_name");
        status = JsonUtils.getStringSafe(json, "status");
        time = JsonUtils.getStringSafe(json, "time");
        day = JsonUtils.getStringSafe(json, "day");
        code = JsonUtils.getStringSafe(json, "code");

        // The nested "court" object is looked up once for each field. courtCode decides which
        // arena group TourDay puts this competition in, and an empty code marks it as unscheduled.
        courtName = JsonUtils.getStringSafe(JsonUtils.getObject(json, "court"), "name");
        courtCode = JsonUtils.getStringSafe(JsonUtils.getObject(json, "court"), "code");

        // The label stays empty for any type code not listed below. The checks are separate ifs,
        // but a string can equal only one code, so at most one assignment takes effect.
        typeLabel = "";
        String type = JsonUtils.getStringSafe(json, "type");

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
            typeLabel = DialogUtil.getResourceString(R.string.dosmangas);
        }
        if (type.equals("2phsp")) {
            typeLabel = DialogUtil.getResourceString(R.string.twophsp);
        }
        if (type.equals("nc264")) {
            typeLabel = DialogUtil.getResourceString(R.string.nc264);
        }
        if (type.equals("2ph")) {
            typeLabel = DialogUtil.getResourceString(R.string.twoph);
        }

        // diagramUrl is only set here. liveFeedUrl and liveResultsUrl come from the live data
        // during refreshParticipants.
        diagramUrl = JsonUtils.getStringSafe(json, "diagram_url");

        // Color and label are derived once from the final status. After this they change only
        // through their setters, not through later live data.
        setStatusColor(colorForStatus(status));
        setStatusLabel(labelForStatus(status));
    }

    /**
     * Sets the live results URL from the live data refresh response.
     *
     * @param liveResultsUrl the URL string
     */
    public void setLiveResultsUrl(String liveResultsUrl) {
        this.liveResultsUrl = liveResultsUrl;
    }

    /**
     * Sets results.
     *
     * @param results a list of {@link Participant}
     */
    public void setResults(ArrayList results) {
        this.results = results;
    }

    /**
     * Sets competitors (riders participating).
     *
     * @param competitors a list of {@link Participant}
     */
    public void setCompetitors(ArrayList competitors) {
        this.competitors = competitors;
    }

    /**
     * @param statusColor the status color int
     */
    public void setStatusColor(int statusColor) {
        this.statusColor = statusColor;
    }

    /**
     * @param statusLabel the display status label
     */
    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public String getCode() {
        return code;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getCourtCode() {
        return courtCode;
    }

    public String getCourtName() {
        return courtName;
    }

    public String getDay() {
        return day;
    }

    public JSONObject getLiveData() {
        return liveData;
    }

    public String getDiagramUrl() {
        return diagramUrl;
    }

    public String getEventName() {
        return eventName;
    }

    public ArrayList<Participant> getReserves() {
        return reserves;
    }

    public String getLiveFeedUrl() {
        return liveFeedUrl;
    }

    public String getLiveResultsUrl() {
        return liveResultsUrl;
    }

    public ArrayList getMessages() {
        return messages;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    public ArrayList<Participant> getResults() {
        return results;
    }

    public ArrayList getCompetitors() {
        return competitors;
    }

    public String getStatus() {
        return status;
    }

    public int getStatusColor() {
        return statusColor;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public String getTime() {
        return time;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    /**
     * Parses the participants array from the live data response.
     * <p>Splits participants into results, competitors, and reserves lists
     * and sorts each group appropriately.</p>
     */
    public void refreshParticipants() {
        // Clearing first keeps repeated refreshes from piling up messages. At most one message is
        // added per refresh.
        messages.clear();

        liveFeedUrl = JsonUtils.getStringSafe(liveData, "live_feed_url");

        // A message is added only when "message_active" is true. Its text is localized and it
        // carries its own link from "message_url".
        if (JsonUtils.optBoolean(liveData, "message_active")) {
            messages.add(new Message(JsonUtils.getLocalizedString(liveData, "message"), JsonUtils.getStringSafe(liveData, "message_url")));
        }

        setLiveResultsUrl(JsonUtils.getStringSafe(liveData, "live_results_url"));

        // This reads the response stored by setLiveData, so that call must come first.
        JSONArray jsonArray = JsonUtils.optArray(getLiveData(), "participants");

        // Every entry goes into participants in array order, whatever its status. The three tab
        // lists below take subsets of the same Participant objects.
        participants = new ArrayList();

        // lists for the tabs
        final ArrayList competitors = new ArrayList();
        final ArrayList reserves = new ArrayList();
        final ArrayList results = new ArrayList();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = JsonUtils.getObjectAt(jsonArray, i);

            RiderInfo riderInfo = new RiderInfo(JsonUtils.getObject(obj, "ride"));
            // The participant and its RiderInfo are built from the same entry. status, category
            // and ride are set right after, because the comparators used below need them.
            Participant participant = new Participant(obj);

            participants.add(participant);

            // "st"
            // enumeration: "P", "C", "E", "R", "D", "N"
            String st = JsonUtils.getStringSafe(obj, "st");

            // "cs" == "competition status"
            String cs = JsonUtils.getStringSafe(obj, "cs");

            participant.setStatus(st);
            participant.setCategory(cs);
            participant.setRide(riderInfo);

            // The competitors tab takes every "will_participate" entry, whether or not it has a
            // result. Such an entry can therefore also land in results or reserves.
            if (cs.equals("will_participate")) {
                competitors.add(participant);
                participant.setWillParticipate(true);
            }

            // Any "st" other than "N" or empty counts as having a result. The four result parts
            // "r1" to "r4" are joined with "/", and empty parts are skipped without leaving a
            // separator.
            if (!st.equals("N") && !st.equals("")) // results
            {
                // built a result display string
                StringBuffer sb = new StringBuffer();

                // For example, r1 "4", r2 "", r3 "0" and r4 "" give "4/0". A trailing space is
                // then always added, so "4/0 " is stored, and a participant with all four parts
                // empty gets " ".
                String r1 = JsonUtils.getStringSafe(obj, "r1");
                if (r1.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("/");
                    }
                    sb.append(r1);
                }
                String r2 = JsonUtils.getStringSafe(obj, "r2");
                if (r2.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("/");
                    }
                    sb.append(r2);
                }
                String r3 = JsonUtils.getStringSafe(obj, "r3");
                if (r3.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("/");
                    }
                    sb.append(r3);
                }
                String r4 = JsonUtils.getStringSafe(obj, "r4");
                if (r4.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("/");
                    }
                    sb.append(r4);
                }

                participant.setResultText(sb.append(" ").toString());

                // only participants marked off go into the results
                if (participant.isOff()) {
                    results.add(participant);
                }
            } else if (cs.equals("will_participate")) {
                reserves.add(participant);
                participant.setWillParticipate(true);
            }
        }

        // sort for results
        Collections.sort(results, new Comparator<Participant>() {
            @Override
            public int compare(Participant o1, Participant o2) {
                return o1.compareForResults(o2);
            }
        });

        // sort for preliminary
        Collections.sort(competitors, new Comparator<Participant>() {
            @Override
            public int compare(Participant o1, Participant o2) {
                return o1.compareForStart(o2);
            }
        });

        // sort for preliminary
        Collections.sort(reserves, new Comparator<Participant>() {
            @Override
            public int compare(Participant o1, Participant o2) {
                return o1.compareForStart(o2);
            }
        });

        // The new lists are published only after sorting, so the getters never return a half-built
        // list from this run.
        setCompetitors(competitors);
        setResults(results);
        setReserves(reserves);
    }

    public void setReserves(ArrayList reserves) {
        this.reserves = reserves;
    }

    /**
     * It returns this, so a call such as setLiveData(data).refreshParticipants() can store and
     * parse in one statement.
     */
    public Competition setLiveData(JSONObject liveData) {
        this.liveData = liveData;
        return this;
    }

    /**
     * Each of the five known statuses maps to a fixed color. Any other status, including an empty
     * one, stays black.
     */
    private int colorForStatus(String status) {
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

        // Every branch below overwrites this starting value, so an unknown or empty status shows
        // the comp_offline label rather than the raw status.
        String label = status;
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


}
