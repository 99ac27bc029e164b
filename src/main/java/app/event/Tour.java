/*
 * Holds one tour and keeps it in step with the server through chained asynchronous loads.
 * parseTour derives the status colour and text, name, start date, id, shows and broadcasts from a
 * tour payload, at construction and again on every reload. reload fetches the document at url,
 * reparses it and then calls loadSearchIfNeeded. That compares the payload's search version with
 * lastRefresh and, when it is newer, fetches the subjects document and then the participants
 * document. The last step stores both documents, records the version and rebuilds entries through
 * mapResults. Each path ends by calling the ResponseCallback once, with a failure or with (null,
 * null).
 */
package app.event;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.BitmapLoader;
import app.api.CacheEntry;
import app.api.JsonUtils;
import app.api.ResultCallback;
import app.api.StringResources;
import app.util.DateFormatter;
import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.SearchItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tour {


    private final JSONObject tourJson;
    private boolean ready;
    /**
     * The current tour payload, replaced by each parseTour. The search URLs and the search version
     * are read from its "search" object.
     */
    private JSONObject data;
    private ArrayList shows = new ArrayList();
    /**
     * Maps string keys to SearchQuery objects, with key forms "c_ath:", "c_dn:", "dn:", "ath:",
     * "comp:" and "ev:" plus a number. It stays null until the first mapResults completes.
     */
    private HashMap entries;
    private JSONObject participants;
    private JSONObject details;
    /**
     * The search version last loaded. It starts at 0, so any payload with a positive search
     * version triggers a search load.
     */
    private long lastRefresh;
    private int statusColor;
    private String statusText;
    private String name;
    private String thumbnailUrl;
    private Drawable thumbnail;
    private ArrayList broadcasts = new ArrayList();
    private SearchItem asset;
    private int id;
    private String url;
    private JSONObject subscriptions;
    private String startDate;
    private String eventUrl;

    public Tour(JSONObject tourJson, JSONObject data, String thumbnailUrl) {
        this.tourJson = tourJson;
        this.thumbnailUrl = thumbnailUrl;
        this.data = data;

        // The thumbnail is loaded here with 256 by 256 bounds, before parsing, and is not
        // refreshed by reload.
        thumbnail = BitmapLoader.loadScaledDrawable(thumbnailUrl, 256, 256);
        parseTour(data);
    }

    /**
     * Compares versions, for example search version 5 against lastRefresh 4 gives true, while
     * equal versions give false.
     */
    private boolean hasNewerSearch() {
        return getSearchVersion() > getLastRefresh();
    }

    /**
     * The first record under a key both seeds the new SearchQuery and is added through addResult.
     * Later records with the same key are only added, so one key can gather many records.
     */
    private void putEntry(HashMap results, JSONObject record, String key, SearchQuery.SearchType type) {
        SearchQuery searchQuery = (SearchQuery) results.get(key);
        if (searchQuery == null) {
            searchQuery = new SearchQuery(key, type, record);
            results.put(key, searchQuery);
        }
        searchQuery.addResult(record);
    }

    private long getSearchVersion() {
        return JsonUtils.getLong(JsonUtils.getObject(data, "search"), "version");
    }

    private void parseTour(JSONObject data) {
        startDate = DateFormatter.formatDate(JsonUtils.getStringSafe(data, "start_at"));
        setEventUrl(JsonUtils.getStringSafe(data, "event_url"));
        this.id = JsonUtils.getInt(data, "id");
        // Stored here so that reload swaps in the new payload before the search version is
        // checked.
        this.data = data;
        // Anything thrown while mapping the status is logged, and parsing continues with the name,
        // shows and broadcasts.
        try {
            String status = JsonUtils.getStringSafe(data, "status");
            // An unknown status leaves the previous color and text unchanged
            switch (status) {
                case "live":
                    this.statusColor = Color.parseColor("#71e7a5");
                    this.statusText = StringResources.getString(R.string.tour_status_live);
                    break;
                case "open":
                    this.statusColor = Color.parseColor("#2ECC40");
                    this.statusText = StringResources.getString(R.string.tour_status_open);
                    break;
                case "closed":
                    this.statusColor = Color.parseColor("#39CCCC");
                    this.statusText = StringResources.getString(R.string.tour_status_closed);
                    break;
                case "offline":
                    this.statusColor = Color.parseColor("#DDDDDD");
                    this.statusText = StringResources.getString(R.string.tour_status_offline);
                    break;
                default:
                    break;
            }

        } catch (Throwable e) {
            AppLogger.logError("APP-TOU", e.getMessage(), e);
        }

        this.name = JsonUtils.getLocalizedString(data, "name");

        // The lists are cleared before rebuilding, so a reparse replaces their contents instead of
        // appending duplicates.
        this.shows.clear();
        JSONArray showsArray = JsonUtils.optArray(data, "shows");
        for (int i = 0; i < showsArray.length(); ++i) {
            this.shows.add(new Show(JsonUtils.getObjectAt(showsArray, i)));
        }

        this.broadcasts.clear();
        JSONArray broadcastArr = JsonUtils.optArray(data, "broadcasts");
        for (int i = 0; i < broadcastArr.length(); ++i) {
            this.broadcasts.add(new Announcement(JsonUtils.getObjectAt(broadcastArr, i)));
        }
    }


    /**
     * The details parameter is the document loaded by loadSearch, not the tour payload.
     * Details and participants are stored and the version recorded before mapResults runs, and the
     * callback fires only after that.
     */
    private void loadParticipants(JSONObject details, String participantsUrl, ResponseCallback responseCallback) {
        AppLogger.logDebug("APP-TOU", "Loading:" + participantsUrl);
        CacheEntry entry = new CacheEntry(participantsUrl, CacheEntry.CacheType.Document);
        ApiClient.loadAsync(entry, new ResultCallback() {
            @Override
            public Object onResult(ApiFailure failure, CacheEntry[] result) {
                if (failure == null) {
                    // Exactly one loaded entry is expected. Any other count is reported as a
                    // failure that wraps a plain Exception.
                    if (result.length == 1) {
                        CacheEntry entry = result[0];
                        JSONObject participants = entry.getPayload();
                        setDetails(details);
                        setParticipants(participants);
                        setLastRefresh(getSearchVersion());
                        mapResults();
                        responseCallback.onResponse(null, null);
                    } else {
                        responseCallback.onResponse(new ApiFailure(new Exception()), null);
                    }
                } else {
                    responseCallback.onResponse(failure, null);
                }
                return null;
            }
        });

    }

    /**
     * First step of the search chain. A failure here ends the chain with that failure, and the
     * participants request is never made.
     */
    private void loadSearch(String searchUrl, ResponseCallback responseCallback) {
        AppLogger.logDebug("APP-TOU", "Loading:" + searchUrl);

        CacheEntry entry = new CacheEntry(searchUrl, CacheEntry.CacheType.Document);
        ApiClient.loadAsync(entry, new ResultCallback() {
            @Override
            public Object onResult(ApiFailure failure, CacheEntry[] result) {
                if (failure == null) {
                    if (result.length == 1) {
                        CacheEntry entry = result[0];
                        JSONObject details = entry.getPayload();

                        // The participants URL is read from data when this callback runs, not when
                        // the request started, so a payload parsed in between supplies the URL.
                        String participantsUrl = JsonUtils.getStringSafe(JsonUtils.getObject(data, "search"), "participants");
                        loadParticipants(details, participantsUrl, responseCallback);
                    } else {
                        responseCallback.onResponse(new ApiFailure(new Exception()), null);
                    }
                } else {
                    responseCallback.onResponse(failure, null);
                }
                return null;
            }
        });
    }

    /**
     * Builds a new map on every call and assigns it only at the end. Until then getEntries keeps
     * returning the previous map.
     */
    private void mapResults() {
        long t1 = System.currentTimeMillis();

        JSONArray participantsArr = JsonUtils.optArray(this.getParticipants(), "participant");

        HashMap results = new HashMap();
        int count = 0;
        for (int i = 0; i < participantsArr.length(); ++i) {
            JSONObject participant = JsonUtils.getObjectAt(participantsArr, i);
            int ath = JsonUtils.getInt(participant, "ath");
            int dn = JsonUtils.getInt(participant, "dn");
            // Only participants with both a non-zero athlete id and dorsal number are indexed
            if (dn != 0 && ath != 0) {
                String key = "c_ath:" + ath;
                putEntry(results, participant, key, SearchQuery.SearchType.PartAthlete);
                key = "c_dn:" + dn;
                putEntry(results, participant, key, SearchQuery.SearchType.PartDorsal);
                count++;
            }
        }
        JSONArray horses = JsonUtils.optArray(this.getDetails(), "horses");
        for (int i = 0; i < horses.length(); ++i) {
            JSONObject horse = JsonUtils.getObjectAt(horses, i);
            // Horses that share a dn share one query.
            String key = "dn:" + JsonUtils.getInt(horse, "dn");
            putEntry(results, horse, key, SearchQuery.SearchType.Horse);
        }

        JSONArray athletes = JsonUtils.optArray(this.getDetails(), "athletes");
        for (int i = 0; i < athletes.length(); ++i) {
            JSONObject ath = JsonUtils.getObjectAt(athletes, i);
            String key = "ath:" + JsonUtils.getInt(ath, "id");
            putEntry(results, ath, key, SearchQuery.SearchType.Athlete);
        }


        JSONArray compsArr = JsonUtils.optArray(this.getDetails(), "competitions");
        for (int i = 0; i < compsArr.length(); ++i) {
            JSONObject comp = JsonUtils.getObjectAt(compsArr, i);
            int compId = JsonUtils.getInt(comp, "id");
            String key = "comp:" + compId;

            int eventId = JsonUtils.getInt(comp, "event");

            // Competitions are indexed through a reduced record, not the raw JSON. "code" is
            // stored as "class", and "event_name" is stored as "event".
            JSONObject result = new JSONObject();
            try {
                result.put("name", JsonUtils.getStringSafe(comp, "name"));
                result.put("event", JsonUtils.getStringSafe(comp, "event_name"));
                result.put("event_id", eventId);
                result.put("day", JsonUtils.getStringSafe(comp, "day"));
                result.put("class", JsonUtils.getStringSafe(comp, "code"));
                result.put("competition_url", JsonUtils.getStringSafe(comp, "competition_url"));
                result.put("event_id", eventId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            putEntry(results, result, key, SearchQuery.SearchType.Competition);

            // One show entry per event
            if (eventId > 0) {
                key = "ev:" + eventId;
                // A show entry is created directly and is never passed to addResult, so it holds
                // only the record from the first competition of that event. For example,
                // competitions 5 and 6 in event 3 give "comp:5", "comp:6" and a single "ev:3".
                SearchQuery event = (SearchQuery) results.get(key);
                if (event == null) {
                    result = new JSONObject();
                    try {
                        result.put("event", JsonUtils.getStringSafe(comp, "event_name"));
                        result.put("day", JsonUtils.getStringSafe(comp, "day"));
                        result.put("week", JsonUtils.getInt(comp, "week_index"));
                        result.put("event_id", eventId);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    event = new SearchQuery(key, SearchQuery.SearchType.Show, result);
                    results.put(key, event);
                }
            }
        }
        long t2 = System.currentTimeMillis();
        long time = t2 - t1;
        // The debug line reports the elapsed milliseconds, the number of keys and the participant
        // count.
        AppLogger.logDebug("APP-TOU", "Time to map results:" + time + " ms with a total of " + results.size() + " keys  and " + count + " participant");

        this.setEntries(results);

    }

    public void setAsset(SearchItem asset) {
        this.asset = asset;
    }

    public void setSubscriptions(JSONObject subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * When the search is not newer, the callback fires at once with no failure. Callers therefore
     * get the same signal whether data was loaded or not.
     */
    public void loadSearchIfNeeded(ResponseCallback responseCallback) {
        if (hasNewerSearch()) {
            AppLogger.logDebug("APP-TOU", "Loading search");
            String searchUrl = JsonUtils.getStringSafe(JsonUtils.getObject(data, "search"), "subjects");
            loadSearch(searchUrl, responseCallback);
        } else {
            AppLogger.logDebug("APP-TOU", "No need to load search");
            responseCallback.onResponse(null, null);
        }
    }

    /**
     * Needs url set through setUrl first. On success the callback is not called here, because
     * loadSearchIfNeeded makes the final call.
     */
    public void reload(ResponseCallback responseCallback) {
        AppLogger.logDebug("APP-TOU", "reload:" + this.getUrl());
        CacheEntry entry = new CacheEntry(this.getUrl(), CacheEntry.CacheType.Document);
        ApiClient.loadAsync(entry, new ResultCallback() {
            @Override
            public Object onResult(ApiFailure failure, CacheEntry[] result) {
                if (failure == null) {
                    if (result.length == 1) {
                        AppLogger.logDebug("APP-TOU", "init");
                        CacheEntry entry = result[0];
                        JSONObject payload = entry.getPayload();
                        parseTour(payload);
                        loadSearchIfNeeded(responseCallback);
                    } else {
                        responseCallback.onResponse(new ApiFailure(new Exception()), null);
                    }
                } else {
                    responseCallback.onResponse(failure, null);
                    // The error is logged after the callback has already run.
                    AppLogger.logError("APP-TOU", "Error on download:" + failure.getMessage(), failure.getCause());
                }

                return null;
            }
        });

    }

    public int getStatusColor() {
        return statusColor;
    }

    public SearchItem getAsset() {
        return asset;
    }

    public String getStartDate() {
        return startDate;
    }

    public JSONObject getSubscriptions() {
        return subscriptions;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    public int getId() {
        return id;
    }

    public ArrayList getBroadcasts() {
        return broadcasts;
    }

    public HashMap getEntries() {
        return entries;
    }

    public void setEntries(HashMap entries) {
        this.entries = entries;
    }

    public JSONObject getParticipants() {
        return participants;
    }

    public JSONObject getDetails() {
        return details;
    }

    public void setParticipants(JSONObject participants) {
        this.participants = participants;
    }

    public void setDetails(JSONObject details) {
        this.details = details;
    }

    public long getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public ArrayList getShows() {
        return shows;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getStatus() {
        // Reads the raw status from the payload. An unrecognised status here can differ from
        // getStatusText, which keeps the text set for an earlier status.
        return JsonUtils.getStringSafe(data, "status");
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isReady() {
        return ready;
    }

    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }


}
