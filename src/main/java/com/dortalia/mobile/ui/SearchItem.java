/*
 * Holds one search result, a horse or an athlete, built either from a JSON entry or from explicit
 * fields. Each result has a display name and a code. Results sort with names that start with the
 * query first, then by upper-cased name, and getKey gives a type-prefixed identifier.
 */
package com.dortalia.mobile.ui;

import org.json.JSONObject;

import app.api.JsonUtils;

public class SearchItem implements Comparable {
    private JSONObject content;
    private String detail;
    private String code;
    private String name;
    private ItemType type;
    private int position;
    private String query;

    public SearchItem(String query, ItemType type, String detail, String name, String code) {
        this.query = query;
        this.type = type;
        this.detail = detail;
        this.name = name;
        this.code = code;
    }

    /**
     * For "horse", the name comes from content.horse.name and the code is the dorsal number padded
     * to four digits, for example 7 becomes "#0007". For "athlete", the code is content's "cy3".
     * Any other type leaves type, name, code and content unset, and query is never set here.
     */
    public SearchItem(JSONObject json) {
        String typeStr = JsonUtils.getStringSafe(json,"type");
        if (typeStr.equalsIgnoreCase("horse")) {
            type = ItemType.Horse;
            JSONObject content = JsonUtils.getObject(json,"content");
            JSONObject horse = JsonUtils.getObject(content,"horse");
            this.name = JsonUtils.getStringSafe(horse,"name");
            this.code = String.format("#%04d",JsonUtils.getInt(JsonUtils.getObject(json,"content"),"dorsal_number"));
            this.content = content;
        } else if (typeStr.equalsIgnoreCase("athlete")) {
            type = ItemType.Athlete;
            JSONObject athlete = JsonUtils.getObject(json,"content");
            this.name = JsonUtils.getStringSafe(athlete,"name");
            this.code = JsonUtils.getStringSafe(JsonUtils.getObject(json,"content"),"cy3");
            this.content = athlete;
        }

    }

    /**
     * Case-insensitive test of whether the name starts with the query.
     */
    private boolean matchesQuery() {
        return name.toLowerCase().startsWith("" + query.toLowerCase());
    }

    /**
     * Horses use "dn" and fall back to "dorsal_number" when dn is 0, giving for example
     * "horse:12". Athletes use the numeric id. Other types give "".
     */
    public String getKey() {
        switch (type) {
            case Horse:
                int dn = JsonUtils.getInt(content,"dn");
                if (dn == 0) {
                    dn = JsonUtils.getInt(content,"dorsal_number");
                }
                return "horse:" + dn;
            case Athlete:
                return "athlete:" + JsonUtils.getInt(content,"id");
        }
        return "";
    }

    /**
     * A negative result puts this item first. Example with query "ma": "Mary" against "Anna" gives
     * -1, since only Mary matches. Two matches or two non-matches fall back to upper-cased name
     * order.
     */
    public int compareRelevance(SearchItem other) {
        boolean m1 = matchesQuery();
        boolean m2 = other.matchesQuery();

        if (m1 && !m2) return -1;
        if (!m1 && m2) return 1;

        return (this.getName().toUpperCase().compareTo(other.getName().toUpperCase()));
    }

    public JSONObject getContent() {
        return content;
    }

    /**
     * Casts its argument, so comparing with anything other than a SearchItem throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object other) {
        return (compareRelevance((SearchItem)other));
    }

    public int getPosition() {
        return position;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public ItemType getType() {
        return type;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public enum ItemType {
        Competition,
        Athlete,
        Section,
        Horse
    }
}
