package ice.browser;

import ice.setup.storage.DirectoryStorage;
import ice.storm.StormBase;

/**
 * A module that <code>-m:Name</code> loads into the browser as <code>ice.browser.Name</code>.
 * It needs a public constructor without arguments.
 */
public interface IBModule {
    /**
     * @param storage the folder where the module may keep its files
     */
    void initModule(StormBase base, DirectoryStorage storage);
}
