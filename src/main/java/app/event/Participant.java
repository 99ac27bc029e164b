/*
 * Models one rider's entry in a competition, built from a JSON object with short keys. The
 * constructor fills the numeric and string fields and builds two display lines from the result
 * parts "r1" to "r4". Competition.refreshParticipants then sets status, category and ride, and the
 * comparators need these before any sorting, since name comparison calls ride.getDisplayName.
 * compareForResults orders the results tab, and compareForStart orders the competitors and
 * reserves. loadMedia fills the video and photo lists from the same JSON on demand.
 */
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
     * Used by compareForResults when statuses differ: the status with the lower index sorts first.
     * If neither status is listed, the name comparison decides.
     */
    public static final String[] STATUS_ORDER = new String[]{"P", "C", "E", "R", "D", "N"};
    private boolean off;
    private long startPosition;
    private long rank;
    private long rankOrder;
    private long riderId;
    private RiderInfo ride;
    private String category;
    private String resultText;
    private int entryId;
    private int dorsal;
    private String status;
    private String phase;
    private String scheduledDate;
    private String qualifier;
    private JSONObject json;
    private String tag;
    private String nameLine;
    private String secondNameLine;
    private boolean willParticipate;
    /**
     * Both lists stay empty until loadMedia is called.
     */
    ArrayList videos = new ArrayList();
    ArrayList photos = new ArrayList();

    public Participant(JSONObject json) {
        this.json = json;
        // Key mapping: "psn" gives the start position, "rsn" the rider id, "rr" the rank, "rro"
        // the rank order, "id" the entry id, "esd" the scheduled date, "d" the dorsal, "pr" the
        // qualifier, "ph" the phase, "bis" the tag and "off" the off flag.
        setStartPosition(JsonUtils.getLong(json, "psn"));
        setRiderId(JsonUtils.getLong(json, "rsn"));
        setRank(JsonUtils.getLong(json, "rr"));
        setRankOrder(JsonUtils.getLong(json, "rro"));
        // The entry id and the dorsal are cast from long to int, so a value outside int range
        // would wrap.
        setEntryId((int) JsonUtils.getLong(json, "id"));
        setScheduledDate(JsonUtils.getStringSafe(json, "esd"));
        setDorsal((int) JsonUtils.getLong(json, "d"));
        setQualifier(JsonUtils.getStringSafe(json, "pr"));
        setPhase(JsonUtils.getStringSafe(json, "ph"));
        setTag(JsonUtils.getStringSafe(json, "bis"));
        setOff(JsonUtils.optBoolean(json, "off"));

        String r1 = JsonUtils.getStringSafe(json, "r1");
        String r2 = JsonUtils.getStringSafe(json, "r2");
        String r3 = JsonUtils.getStringSafe(json, "r3");
        String r4 = JsonUtils.getStringSafe(json, "r4");

        // Only non-empty parts are gathered, in order, so a blank part never leaves a gap in the
        // lines built below.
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

        // For example, r1 "A", r2 "", r3 "B" and r4 "C" give lines [A, B, C], so nameLine is "A B"
        // and secondNameLine is "C". With no parts, both lines stay empty.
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
    private int compareByName(Participant p) {
        // Both participants need a ride set through setRide first. The comparison is the plain
        // case-sensitive String order of the display names.
        return ride.getDisplayName().compareTo(p.getRide().getDisplayName());
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public void setOff(boolean off) {
        this.off = off;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public void setRiderId(long riderId) {
        this.riderId = riderId;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public void setRankOrder(long rankOrder) {
        this.rankOrder = rankOrder;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public void setRide(RiderInfo ride) {
        this.ride = ride;
    }

    public void setWillParticipate(boolean willParticipate) {
        this.willParticipate = willParticipate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setScheduledDate(String scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    /**
     * @return the shareable text describing this rider's result
     */
    public String buildShareText() {
        // This needs the ride set and reads the currently selected tour from AppConfig at call
        // time.
        return "#ExampleCircuit " + getRide().getAthlete() + "/" + getRide().getHorse() + " at " + AppConfig.getSelectedTour().getName();
    }

    /**
     * Compares two participants by their competition rank/status for result ordering.
     * <p>Ranks sort ascending, then rank order; on tie, status order applies.</p>
     *
     * @param o the other participant
     * @return negative, zero, or positive comparison result
     */
    public int compareForResults(Participant o) {
        long myRank = getRank();
        long otherRank = o.getRank();

        // An unranked entry (rank 0) is given entryId + 1000 so it sorts after real ranks. For
        // example, rank 0 with entry id 7 becomes 1007 and falls after rank 5.
        if (myRank == 0) {
            myRank = getEntryId() + 1000;
        }
        if (otherRank == 0) {
            otherRank = o.getEntryId() + 1000;
        }

        // both ranks are set
        if (myRank > 0 && otherRank > 0 && myRank < otherRank) {
            return -1;
        }
        if (myRank > 0 && otherRank > 0 && otherRank < myRank) {
            return 1;
        }

        try {
            // check if they are both greater than 0
            long myRankOrder = getRankOrder();
            long otherRankOrder = o.getRankOrder();

            // Rank order breaks a tie only when both values are positive and differ. Otherwise the
            // comparison moves on to status.
            if (myRankOrder > 0 && otherRankOrder > 0 && myRankOrder < otherRankOrder) {
                return -1;
            }
            if (myRankOrder > 0 && otherRankOrder > 0 && otherRankOrder < myRankOrder) {
                return 1;
            }
        } catch (Throwable t) {
            // no rank order
        }

        // Statuses must not be null here. refreshParticipants sets them from "st" before sorting.
        String myStatus = getStatus();
        String otherStatus = o.getStatus();

        // the status is the same
        if (myStatus.equals(otherStatus)) {
            // both entrants are zero?
            if ((myRank == 0 && otherRank == 0) || myRank == otherRank) {
                // sort by name
                return compareByName(o);
            }


            else if (otherRank != 0 && myRank >= otherRank) {
                return 1;
            } else {
                return -1;
            }
        }

        // sort by status
        for (int i = 0; i < STATUS_ORDER.length; i++) {
            // see if either status order matches here
            final String status_key = STATUS_ORDER[i];

            if (myStatus.equals(status_key)) {
                return -1;
            } else if (otherStatus.equals(status_key)) {
                return 1;
            }
        }

        return compareByName(o);
    }

    /**
     * Start order: rider id ascending first. Within the same category, start position, then tag, then
     * name decide. Different categories are ordered by name only.
     */
    public int compareForStart(Participant o) {

        long myStartPosition = getStartPosition();
        long otherStartPosition = o.getStartPosition();

        long myRiderId = getRiderId();
        long otherRiderId = o.getRiderId();

        // Rider id decides first, ascending, whatever the category. For example, id 5 sorts before
        // id 9.
        if (myRiderId != otherRiderId) {
            if (myRiderId < otherRiderId) {
                return -1;
            } else {
                return 1;
            }
        }

        String myCategory = getCategory();
        String otherCategory = o.getCategory();

        if (myCategory.equals(otherCategory)) {
            // Within a category, a lower start position comes first, so 3 comes before 7. Equal
            // positions, or both 0, are ordered by tag string and then by name.
            if ((myStartPosition == 0 && otherStartPosition == 0) || (myStartPosition == otherStartPosition)) {
                // The tag must not be null, and the comparison is lexicographic, so "10" sorts
                // before "2".
                final int d = getTag().compareTo(o.getTag());

                if (d != 0) {
                    return d;
                }

                return compareByName(o);
            } else if (otherStartPosition != 0 && myStartPosition >= otherStartPosition) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return compareByName(o);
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

    public int getDorsal() {
        return dorsal;
    }

    public int getEntryId() {
        return entryId;
    }

    public boolean isOff() {
        return off;
    }

    public long getStartPosition() {
        return startPosition;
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
     * Start position followed by the tag, except that a null tag or "0" adds nothing: position 12
     * with tag "2" gives "122", and with tag "0" gives "12".
     */
    public String formatStartPosition() {
        StringBuilder key;
        // A null tag and a "0" tag (compared without regard to case) both give the bare position.
        if (tag == null) {
            key = (new StringBuilder("")).append(startPosition);
        }
        else if (!tag.equalsIgnoreCase("0")) {
            key = (new StringBuilder("")).append(startPosition).append(tag);
        }
        else {
            key = new StringBuilder("");
            key.append(startPosition);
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
     * Each list is cleared before it is filled, so a repeated call replaces the media instead of
     * appending. Videos come from "videos" as TourVideo and photos from "photos" as
     * CachedDocument.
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

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDorsal(int dorsal) {
        this.dorsal = dorsal;
    }
}
