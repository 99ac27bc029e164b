/*
 * Wraps one string that is set at construction and has no setter.
 */
package app.race.ui;

public class TextHolder {

    private String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
