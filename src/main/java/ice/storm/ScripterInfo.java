package ice.storm;

/**
 * What the factory knows of one scripter.
 */
public class ScripterInfo {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
