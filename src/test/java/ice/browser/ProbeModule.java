package ice.browser;

import ice.setup.storage.DirectoryStorage;
import ice.storm.StormBase;

import java.util.Vector;

/** A module for -m:ProbeModule; it keeps what it was given and the loads that ended. */
public class ProbeModule implements IBModule {
    static StormBase base;
    static DirectoryStorage storage;
    static Vector ended = new Vector();

    public void initModule(StormBase base, DirectoryStorage storage) {
        ProbeModule.base = base;
        ProbeModule.storage = storage;
        base.addPropertyChangeListener(e -> {
            if ("contentLoading".equals(e.getPropertyName()) && "end".equals(e.getNewValue())) ended.add(e.getOldValue());
        }, null);
    }
}
