package ice.storm;

/**
 * A notice about content for the user, sent by a pilot as the value of a "hint" message.
 */
public class Hint {
    private final ContentLoader content;
    private String description;

    public Hint(Pilot pilot, ContentLoader content) {
        this.content = content;
    }

    public void setCustomDescription(String description) {
        this.description = description;
    }

    /** Returns the description set, else the location of the content. */
    public String getDescription() {
        return description != null ? description : content.getLocation();
    }
}
