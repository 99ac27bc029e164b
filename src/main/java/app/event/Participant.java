package app.event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.JsonUtils;
import app.session.AppConfig;

/**
 * Represents a rider's entry in a competition.
 * <p>Wraps the JSON participant object and provides typed accessors for rank,
 * status, results, videos and photos.</p>
 */
public class Participant {
    /**
     * Used by compareResultTime when statuses differ: the status with the lower index sorts first.
     * If neither status is listed, the name comparison decides.
     */
    public static final String[] STATUS_ORDER = new String[]{"P", "C", "E", "R", "D", "N"};
    private boolean off;
    private long personId;
    private long rank;
    private long rankOrder;
    private long riderId;
    private RiderInfo ride;
    private String category;
    private String resultText;
    private int entryId;
    private int dayNumber;
    private String status;
    private String phase;
    private String scheduledDate;
    private String qualifier;
    private JSONObject json;
    private String tag;
    private String nameLine;
    private String secondNameLine;
    private boolean willParticipate;
    ArrayList videos = new ArrayList();
    ArrayList photos = new ArrayList();

    /**
     * Status, category and ride are not read here. Competition.refreshParticipants sets them, and
     * the comparators and buildShareText depend on them.
     */
    public Participant(JSONObject json) {
        this.json = json;
        setPersonId(JsonUtils.getLong(json, "psn"));
        setRiderId(JsonUtils.getLong(json, "rsn"));
        setRank(JsonUtils.getLong(json, "rr"));
        setRankOrder(JsonUtils.getLong(json, "rro"));
        setEntryId((int) JsonUtils.getLong(json, "id"));
        setScheduledDate(JsonUtils.getStringSafe(json, "esd"));
        setDayNumber((int) JsonUtils.getLong(json, "d"));
        setQualifier(JsonUtils.getStringSafe(json, "pr"));
        setPhase(JsonUtils.getStringSafe(json, "ph"));
        setTag(JsonUtils.getStringSafe(json, "bis"));
        setOff(JsonUtils.optBoolean(json, "off"));

        String r1 = JsonUtils.getStringSafe(json, "r1");
        String r2 = JsonUtils.getStringSafe(json, "r2");
        String r3 = JsonUtils.getStringSafe(json, "r3");
        String r4 = JsonUtils.getStringSafe(json, "r4");

        // Up to four non-empty parts are packed into two lines: "A", "B", "C" gives "A B" and "C".
        // No parts leaves both lines empty.
        ArrayList lines = new ArrayList();
        if (r1.length() > 0) {
            lines.add(r1);
        }
        if (r2.length() > 0) {
            lines.add(r2);
        }
        if (r3.length() > 0) {
            lines.add(r3);
        }
        if (r4.length() > 0) {
            lines.add(r4);
        }

        nameLine = "";
        secondNameLine = "";

        switch (lines.size()) {
            case 1:
                nameLine = ((String) lines.get(0));
                break;
            case 2:
                nameLine = ((String) lines.get(0));
                secondNameLine = ((String) lines.get(1));
                break;
            case 3:
                nameLine = ((String) lines.get(0)) + " " + ((String) lines.get(1));
                secondNameLine = ((String) lines.get(2));
                break;
            case 4:
                nameLine = ((String) lines.get(0)) + " " + ((String) lines.get(1));
                secondNameLine = ((String) lines.get(2)) + " " + ((String) lines.get(3));
                break;
        }
    }

    /**
     * Secondary comparison by rider display name.
     *
     * @param p the other participant
     * @return negative, zero, or positive comparison result
     */
    private int compareByRank(Participant p) {
        return ride.getDisplayName().compareTo(p.getRide().getDisplayName());
    }

    public void setEntryId(int i) {
        entryId = i;
    }

    public void setOff(boolean b) {
        off = b;
    }

    public void setPersonId(long l) {
        personId = l;
    }

    public void setPhase(String s) {
        phase = s;
    }

    public void setQualifier(String s) {
        qualifier = s;
    }

    public void setRiderId(long l) {
        riderId = l;
    }

    public void setRank(long l) {
        rank = l;
    }

    public void setRankOrder(long l) {
        rankOrder = l;
    }

    public void setResultText(String s) {
        resultText = s;
    }

    public void setRide(RiderInfo ride) {
        this.ride = ride;
    }

    public void setWillParticipate(boolean b) {
        willParticipate = b;
    }

    public void setStatus(String s) {
        status = s;
    }

    public void setScheduledDate(String s) {
        scheduledDate = s;
    }

    /**
     * @return the shareable text describing this rider's result
     */
    public String buildShareText() {
        // Needs the ride set; built from athlete, horse and the configured venue name.
        return "#ExampleCircuit " + getRide().getAthlete() + "/" + getRide().getHorse() + " at " + AppConfig.getInstance().getName();
    }

    /**
     * Compares two participants by their competition rank/status for result ordering.
     * <p>Ranks sort ascending, then rank order; on tie, status order applies.</p>
     *
     * @param o the other participant
     * @return negative, zero, or positive comparison result
     */
    public int compareResultTime(Participant o) {
        // An unranked entry (rank 0) is replaced by entryId + 1000, so it sorts after ranks below
        // 1000 and by entry id among other unranked entries: entry 5 becomes 1005.
        long os = getRank();
        long ms = o.getRank();

        if (os == 0) {
            os = getEntryId() + 1000;
        }
        if (ms == 0) {
            ms = o.getEntryId() + 1000;
        }

        // both ranks are set
        if (os > 0 && ms > 0 && os < ms) {
            return -1;
        }
        if (os > 0 && ms > 0 && ms < os) {
            return 1;
        }

        // Rank order decides only when both values are positive; equal or unset values fall
        // through to the status comparison.
        try {
            // check if they are both greater than 0
            long or = getRankOrder();
            long mr = o.getRankOrder();

            if (or > 0 && mr > 0 && or < mr) {
                return -1;
            }
            if (or > 0 && mr > 0 && mr < or) {
                return 1;
            }
        } catch (Throwable t) {
            // no rank order
        }

        String os2 = getStatus();
        String ms2 = o.getStatus();

        // the status is the same
        if (os2.equals(ms2)) {
            // both entrants are zero?
            if ((os == 0 && ms == 0) || os == ms) {
                // sort by name
                return compareByRank(o);
            }


            else if (ms != 0 && os >= ms) {
                return 1;
            } else {
                return -1;
            }
        }

        // sort by status
        for (int i = 0; i < STATUS_ORDER.length; i++) {
            // see if either status order matches here
            final String status_key = STATUS_ORDER[i];

            if (os2.equals(status_key)) {
                return -1;
            } else if (ms2.equals(status_key)) {
                return 1;
            }
        }

        return compareByRank(o);
    }

    /**
     * Start order: rider id ascending first. Within the same category, person id, then tag, then
     * name decide. Different categories are ordered by name only.
     */
    public int compareForStart(Participant o) {

        long os = getPersonId();
        long ms = o.getPersonId();

        long or = getRiderId();
        long mr = o.getRiderId();

        if (or != mr) {
            if (or < mr) {
                return -1;
            } else {
                return 1;
            }
        }

        String ca1 = getCategory();
        String ca2 = o.getCategory();

        if (ca1.equals(ca2)) {
            if ((os == 0 && ms == 0) || (os == ms)) {
                // Plain string order, so tag "10" sorts before "9".
                final int d = getTag().compareTo(o.getTag());

                if (d != 0) {
                    return d;
                }

                return compareByRank(o);
            } else if (ms != 0 && os >= ms) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return compareByRank(o);
        }
    }

    public String getTag() {
        return tag;
    }

    public String getCategory() {
        return category;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public int getEntryId() {
        return entryId;
    }

    public boolean isOff() {
        return off;
    }

    public long getPersonId() {
        return personId;
    }

    public String getPhase() {
        return phase;
    }

    public ArrayList getPhotos() {
        return photos;
    }

    public String getQualifier() {
        return qualifier;
    }

    public long getRiderId() {
        return riderId;
    }

    public long getRank() {
        return rank;
    }

    public long getRankOrder() {
        return rankOrder;
    }

    public String getResultText() {
        return resultText;
    }

    public RiderInfo getRide() {
        return ride;
    }

    /**
     * Person id followed by the tag, except that a null tag or "0" adds nothing: person 12 with
     * tag "2" gives "122", and with tag "0" gives "12".
     */
    public String formatPersonKey() {
        StringBuilder key;
        if (tag == null) {
            key = (new StringBuilder("")).append(personId);
        }
        else if (!tag.equalsIgnoreCase("0")) {
            key = (new StringBuilder("")).append(personId).append(tag);
        }
        else {
            key = new StringBuilder("");
            key.append(personId);
        }

        return key.toString();
    }

    public String getStatus() {
        return status;
    }

    public String getScheduledDate() {
        return scheduledDate;
    }

    public ArrayList getVideos() {
        return videos;
    }

    /**
     * Rebuilds both lists from the JSON on each call; clearing first keeps repeated calls from
     * duplicating entries.
     */
    public void loadMedia() {
        {
            videos.clear();
            JSONArray jsonArray = JsonUtils.optArray(json, "videos");
            for (int i = 0; i < jsonArray.length(); i++) {
                videos.add(new TourVideo(JsonUtils.getObjectAt(jsonArray, i)));
            }
        }



        {
            photos.clear();
            JSONArray jsonArray = JsonUtils.optArray(json, "photos");
            for (int i = 0; i < jsonArray.length(); i++) {
                photos.add(new CachedDocument(JsonUtils.getObjectAt(jsonArray, i)));
            }
        }
    }

    public void setTag(String s) {
        tag = s;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }
}
