/*
 * Groups horses under a named day, keeping one Horse per key in insertion order. findOrAddHorse is
 * the only way horses enter the list. It either returns an existing entry untouched, or creates
 * one, appends it and fills its id, name, dorsal and padded dorsal label from the JSON.
 */
package app.event;

import java.util.ArrayList;
import java.util.Iterator;

import app.api.JsonUtils;

import org.json.JSONObject;

public class Day {
    private String name;
    /**
     * Raw list holding only Horse objects. getHorses returns this same list typed as
     * ArrayList<Horse>, so changes made through it change the Day.
     */
    private ArrayList horses = new ArrayList();

    public Day(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<Horse> getHorses() {
        return horses;
    }

    /** Returns the horse with the given key, creating and filling it from the JSON if absent. */
    public Horse findOrAddHorse(String key, JSONObject obj) {
        // Linear search; the first match by key wins. Stored keys must be non-null, as equals is
        // called on them.
        for(Iterator i = horses.iterator(); i.hasNext();) {
            Horse horse = (Horse) i.next();
            if (horse.getKey().equals(key))
                return horse;
        }
        Horse horse = new Horse(key);
        horses.add(horse);
        // For a horse that is found, obj is ignored; these fields are filled only once, on
        // creation.
        horse.setHorseId(JsonUtils.getLong(obj, "horse_id"));
        horse.setHorseName(JsonUtils.getStringSafe(obj, "horse"));
        // Dorsal 42 gives "#0042"; five digits print unpadded, e.g. "#12345".
        horse.setDorsalLabel(String.format("#%04d", JsonUtils.getLong(obj, "dorsal")));
        horse.setDorsal(JsonUtils.getLong(obj, "dorsal"));

        return horse;
    }
}
