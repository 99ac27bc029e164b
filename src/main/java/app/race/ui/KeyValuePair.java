/*
 * An immutable pair of strings, a label and its value, set once in the constructor and only read
 * back afterwards.
 */
package app.race.ui;

/**
 * One labelled value of the horse info list, e.g. "Sire" and the sire's name.
 */
public class KeyValuePair {

    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
