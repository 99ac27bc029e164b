/*
 * Holds one search with its name, type and source JSON, and collects result objects in the order
 * they are added.
 */
package app.event;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchQuery {
    private String name;
    private SearchType type;
    private JSONObject json;

    /**
     * This list stays null until the first addResult, so getResults returns null for a query with
     * no results.
     */
    ArrayList results = null;
    public SearchQuery(String name, SearchType type, JSONObject json) {
        this.name = name;
        this.type = type;
        this.json = json;
    }

    public void addResult(JSONObject json) {
        if (results == null)
            results = new ArrayList();
        this.results.add(json);
    }

    public JSONObject getJson() {
        return json;
    }

    public ArrayList<JSONObject> getResults() {
        return results;
    }

    public enum SearchType {
        Horse, PartDorsal, PartAthlete, Competition, Show, Athlete
    }
}
