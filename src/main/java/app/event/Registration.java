/*
 * Represents one registration with its source JSON, a compete status fixed at construction, and
 * links to a Day, a Horse and a SelectionHandler. Display and state flags (enabled, selected,
 * flagged) and an order value are stored separately and never derived from one another. Every link
 * and flag is attached by callers through setters, so the object is only partly filled until those
 * calls are made.
 */
package app.event;

import app.api.JsonUtils;

import org.json.JSONObject;

/**
 * Holds one registration entry. Only the subtitle is read from the JSON at construction; title,
 * day, horse, selection handler, flags and participation id stay at their defaults (null, false,
 * 0) until a setter is called.
 */
public class Registration {
    private String title;
    private JSONObject json;
    private boolean enabled;
    private String subtitle;
    private int order;

    private boolean flagged;
    private boolean selected;
    /**
     * Final, so the compete status chosen by the caller at construction cannot change later.
     */
    private final CompeteStatus competeStatus;
    private SelectionHandler selectionHandler;
    private Horse horse;
    /**
     * Stays 0 until setParticipationId is called, so 0 also means "not yet assigned".
     */
    private long participationId;
    private Day day;

    public Registration(JSONObject json, CompeteStatus competeStatus) {
        this.json = json;
        this.competeStatus = competeStatus;
        this.subtitle = JsonUtils.getStringSafe(json, "subtitle");
    }

    public String getTitle() {
        return title;
    }

    public JSONObject getJson() {
        return json;
    }

    public Day getDay() {
        return day;
    }

    public boolean isSelected() {
        return selected;
    }

    public SelectionHandler getSelectionHandler() {
        return selectionHandler;
    }

    public Horse getHorse() {
        return horse;
    }

    public long getParticipationId() {
        return participationId;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public CompeteStatus getCompeteStatus() {
        return this.competeStatus;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    /**
     * Selected, enabled and flagged are independent, so nothing here stops a registration from
     * being selected while disabled.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSelectionHandler(SelectionHandler selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    /**
     * Stores only this side of the link; Horse.addRegistration is a separate call, so a two-way
     * link needs both calls.
     */
    public void setHorse(Horse horse) {
        this.horse = horse;
    }

    public void setParticipationId(long participationId) {
        this.participationId = participationId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The two statuses are fixed by the caller when constructing a registration.
     */
    public enum CompeteStatus {
        WillCompete, WillNotCompete
    }
}
