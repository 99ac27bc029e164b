/*
 * Groups registrations under a single key and carries display data for the horse: its dorsal label
 * and number, its id and its name. Registrations are appended in call order.
 */
package app.event;

import java.util.ArrayList;

/**
 * A horse grouped by key; Day.findOrAddHorse fills its id, name and dorsal fields.
 */
public class Horse {
    private String dorsalLabel;
    private long dorsal;
    private long horseId;
    private String horseName;
    /**
     * A raw list that keeps duplicates, because addRegistration does no check.
     */
    ArrayList registrations = new ArrayList();
    private String key;

    /**
     * The key is set only here; no setter exists, so it stays fixed for the object's life.
     */
    public Horse(String key) {
        this.key = key;
    }

    public void addRegistration(Registration registration) {
        registrations.add(registration);
    }

    /**
     * Returns the live list, not a copy, through an unchecked cast from the raw type.
     */
    public ArrayList<Registration> getRegistrations() {
        return registrations;
    }

    public String getDorsalLabel() {
        return dorsalLabel;
    }

    public long getHorseId() {
        return horseId;
    }

    public String getKey() {
        return key;
    }

    public String getHorseName() {
        return horseName;
    }

    public void setDorsalLabel(String dorsalLabel) {
        this.dorsalLabel = dorsalLabel;
    }

    public void setDorsal(long dorsal) {
        this.dorsal = dorsal;
    }

    public void setHorseId(long horseId) {
        this.horseId = horseId;
    }

    public void setHorseName(String horseName) {
        this.horseName = horseName;
    }

}
