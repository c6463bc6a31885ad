package ice.setup.storage;

import java.io.File;

/**
 * A folder where a part of the product keeps its files.
 */
public class DirectoryStorage {
    private final File dir;

    private DirectoryStorage(File dir) {
        this.dir = dir;
    }

    /**
     * Returns the storage in the folder <code>name</code> of the user's home folder.
     */
    public static DirectoryStorage inHomeDir(String name) {
        return new DirectoryStorage(new File(System.getProperty("user.home"), name));
    }
}
