package ice.browser;

import ice.setup.storage.DirectoryStorage;
import ice.storm.StormBase;

/** A module for -m:ProbeModule; it keeps what it was given. */
public class ProbeModule implements IBModule {
    static StormBase base;
    static DirectoryStorage storage;

    public void initModule(StormBase base, DirectoryStorage storage) {
        ProbeModule.base = base;
        ProbeModule.storage = storage;
    }
}
