/*
 * Immutable value set once in the constructor. getText and getTitle return the same string, so
 * callers may use either.
 */
package app.event;

/**
 * A competition message: its text, and a link that is empty when the message has none.
 */
public class Message {

    private final String text;
    private final String url;

    public Message(String text, String url) {
        this.text = text;
        this.url = url;
    }

    public String getText() {
        return text;
    }

    /**
     * The text, used as the title of the document the link opens.
     */
    public String getTitle() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
