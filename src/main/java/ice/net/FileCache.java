/*
 * Keeps fetched web objects on disk, one Java-serialized file per URL in a chosen directory, with
 * a byte limit enforced by evicting the least recently accessed entry. Two tables keyed by URL are
 * kept together: one gives the data file name, the other a FileInfo holding the timing fields used
 * for expiry and eviction. On construction the directory is test-written, then every readable file
 * in it is deserialized to rebuild both tables, the running size and the file counter. submit and
 * get work through store, removeEntry and isExpired. Every store or get counts toward a periodic
 * rewrite of a binary dictionary file listing the FileInfo entries.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.ParseDate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileCache implements Cache {

    private String name;
    /**
     * Byte limit, checked after each store and on setMaxSize; init sets it to 10,000,000.
     */
    private long maxSize;
    /**
     * Sum of the on-disk lengths of the data files added by store or found by rebuild; removeEntry
     * subtracts and clear resets it to zero.
     */
    private long currentSize;
    // maps urls to the names of the files holding their data
    private Hashtable fileNames;
    /**
     * URL to FileInfo; presence of a key here alone decides has(url).
     */
    private Hashtable infos;
    private CacheManager cacheManager;
    /**
     * Number for the next data file name; rebuild raises it past the highest number found on disk.
     */
    private int fileCounter;
    private String directory = "";
    /**
     * Counts store and get calls; once it passes saveThreshold (on the 21st call with the default
     * of 20) the dictionary is rewritten and the count restarts at zero.
     */
    private int accessCount = 0;
    private int saveThreshold = 20;
    /**
     * Assigned to objects read back during rebuild; setManager replaces it with the manager's
     * session.
     */
    private HttpSession session = null;
    private boolean debug = false;

    /**
     * setDirectory must run before init, because init's rebuild reads from that directory; an
     * unusable directory throws ICEException here and no cache is built.
     */
    public FileCache(String directory) throws ICEException {
        debug = Defs.sysPropertyBoolean("ice.net.debug.filecache", false);
        if (debug) Debug.trace("Initializing file Cache");
        setDirectory(directory);
        init();
        session = HttpSession.getDefaultSession();
    }

    // called by constructors to set up instance variables
    private void init() {
        name = "default file cache";
        maxSize = 10000000L;
        fileNames = new Hashtable();
        infos = new Hashtable();
        // When the directory exists, rebuild replaces both empty tables with what it finds on
        // disk; otherwise they stay empty.
        rebuild();
    }

    /**
     * Proves the directory is writable by creating, writing and deleting a file; any IOException
     * goes to setDirectory, which turns it into an ICEException.
     */
    private void testDirectory() throws IOException {
        String fileName = "testfile";
        File file = new File(directory + File.separatorChar + fileName);
        if (debug)
            Debug.trace(
                "Trying to write testfile: "
                    + directory
                    + File.separatorChar
                    + fileName);
        OutputStreamWriter writer = new FileWriter(file);
        // it shouldn't matter what we write here, type isn't important.
        String test = "testtesttest";
        writer.write(test, 0, test.length());
        writer.close();
        file.delete();
        if (debug)
            Debug.trace("Test file written and deleted successfully.");
    }

    public void setManager(CacheManager manager) {
        cacheManager = manager;
        // The manager is what isExpired asks and what delete and evict notify, so it must be set
        // before any lookup reaches an existing entry.
        session = cacheManager.getSession();
    }

    public void submit(CachedObject object) {
        // Three outcomes: a new URL is stored; an expired entry is replaced; an unexpired entry is
        // replaced only when the incoming Last-Modified header is later than the stored time, and
        // otherwise the submission is dropped and the old file kept.
        if (has(object.url)) {
            if (isExpired(getInfo(object.url))) {
                if (debug)
                    Debug.trace(
                        object.url
                            + " was expired and has been replaced.");
                this.removeEntry(object.url);
                store(object);
            } else if (needsRefresh(object)) {
                if (debug)
                    Debug.trace(object.url + " is being refreshed.");
                this.removeEntry(object.url);
                store(object);
            }
        } else {
            if (debug)
                Debug.trace(
                    object.url
                        + " added to the file cache for the first time.");
            store(object);
        }
    }

    public boolean has(String url) {
        if (infos.containsKey(url))
            return true;
        return false;
    }

    public void delete(String url, boolean notifyManager) {
        CachedObject object = null;
        if (has(url)) {
            // The object is read back only when the manager is to be told, so it can receive what
            // was deleted; with notifyManager false no file is read.
            if (notifyManager)
                object = get(url);
            removeEntry(url);
            // delete it from the manager also.
            if (cacheManager != null && notifyManager)
                cacheManager.wasDeleted(object, this);
        }
    }

    private String nextFileName() {
        // With the counter at 7 this returns "CacheFile7.ice" and leaves the counter at 8.
        String name = "CacheFile" + fileCounter + ".ice";
        fileCounter++;
        return name;
    }

    private boolean needsRefresh(CachedObject object) {
        // Expects an entry for this URL in infos. Returns true only when the header parses to a
        // date strictly after the stored lastModified milliseconds.
        FileInfo info = (FileInfo) infos.get(object.url);
        Date cached = new Date(info.lastModified);
        Date server = ParseDate.parseDate(object.findHeader("Last-Modified"));
        if (cached != null && server != null) {
            if (cached.before(server))
                return true;
        }
        return false;
    }

    private void store(CachedObject object) {
        // The counter rises on every call, including calls whose write later fails.
        accessCount++;
        if (accessCount > saveThreshold) {
            writeDictionary();
            accessCount = 0;
        }
        FileInfo info = new FileInfo();
        info.url = object.url;
        info.lastModified = object.lastModified;
        info.lastAccessed = object.lastAccessed;
        info.recieved = object.recieved;
        info.expires = object.expires;
        info.maxAge = object.maxAge;
        try {
            String fileName = nextFileName();
            FileOutputStream out =
                new FileOutputStream(
                    directory + File.separatorChar + fileName);
            ObjectOutputStream objOut =
                new ObjectOutputStream(out);
            // The whole object goes into a new file with Java serialization; if writing throws,
            // neither table gets the URL because both puts come later.
            objOut.writeObject(object);
            objOut.flush();
            objOut.close();
            out.close();
            fileNames.put(object.url, fileName);
            File file =
                new File(
                    directory + File.separatorChar + fileName);
            // Size is taken from the file on disk after writing, the same measure removeEntry
            // subtracts, so the running total stays balanced.
            currentSize += file.length();
            infos.put(object.url, info);
            // Eviction can remove the entry just stored if its lastAccessed is the oldest.
            if (currentSize > maxSize)
                evict();
        } catch (IOException e) {
        }
    }

    public void setDirectory(String directory) throws ICEException {
        if (debug)
            Debug.trace(
                "File Cache directory set to be " + directory);
        try {
            // Null or empty names are turned into an IOException so every failure reaches the
            // single ICEException below.
            if (directory == null)
                throw new IOException("dummy");
            if (directory.equals(""))
                throw new IOException("dummy");
            this.directory = directory;
            testDirectory();
        } catch (IOException e) {
            throw new ICEException(2, 1, 18);
        }
    }

    public String getDirectory() {
        return directory;
    }

    private void removeEntry(String url) {
        // A URL with no file name is ignored, leaving infos as it is.
        String fileName = (String) fileNames.get(url);
        if (fileName != null) {
            fileNames.remove(url);
            infos.remove(url);
            File file =
                new File(
                    directory + File.separatorChar + fileName);
            // The length must be read before the delete, because File.length gives 0 for a missing
            // file.
            currentSize -= file.length();
            file.delete();
        }
    }

    public long getCurrentSize() {
        return currentSize;
    }

    protected void finalize() {
        clear();
        try {
            super.finalize();
        } catch (Throwable e) {
        }
    }

    public void clear() {
        // Each data file named in fileNames is deleted and infos is emptied, so has() is false for
        // every URL afterwards.
        infos.clear();
        Enumeration elements = fileNames.elements();
        while (elements.hasMoreElements()) {
            String fileName = (String) elements.nextElement();
            new File(directory + File.separatorChar + fileName).delete();
        }
        currentSize = 0;
    }

    private void evict() {
        String oldest;
        // Removes the least recently accessed entry until the size fits. Example: limit 100, size
        // 130, A (60 bytes, accessed at 5) and B (70 bytes, accessed at 9): A goes, size becomes
        // 70 and the loop stops. Each evicted object is read back through get for the manager,
        // which also counts as an access.
        while (currentSize > maxSize) {
            oldest = getOldest();
            if (cacheManager != null) {
                CachedObject evicted = get(oldest);
                cacheManager.wasDeleted(evicted, this);
            }
            removeEntry(oldest);
        }
        // One dictionary write after the whole loop rather than one per removal.
        writeDictionary();
    }

    public void setMaxSize(long size) {
        maxSize = size;
        // Only a lowered limit triggers eviction at once; a raised one takes effect at later
        // stores.
        if (currentSize > maxSize)
            evict();
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setExpires(String url, Date date) {
        FileInfo info = (FileInfo) infos.get(url);
        // Changes only the in-memory FileInfo; the serialized object keeps its own value, and the
        // new one reaches disk at the next dictionary write. An unknown URL or a null date is
        // ignored.
        if (info != null && date != null)
            info.expires = date.getTime();
    }

    public void clearExpired() {
        FileInfo info;
        // Expired entries are removed without telling the manager, unlike delete and evict.
        Enumeration elements = infos.elements();
        while (elements.hasMoreElements()) {
            info = (FileInfo) elements.nextElement();
            if (isExpired(info))
                removeEntry(info.url);
        }
    }

    private FileInfo getInfo(String url) {
        return (FileInfo) infos.get(url);
    }

    public CachedObject get(String url) {
        // Returns null for an unknown URL, for an expired entry (which is also removed here) and
        // when the file cannot be read or deserialized. Each successful read yields a newly
        // deserialized object, so changing it does not change the stored file.
        if (!has(url))
            return null;
        accessCount++;
        if (accessCount > saveThreshold) {
            writeDictionary();
            accessCount = 0;
        }
        if (isExpired((FileInfo) infos.get(url))) {
            removeEntry(url);
            return null;
        }
        CachedObject object = null;
        try {
            String fileName = (String) fileNames.get(url);
            FileInputStream in =
                new FileInputStream(
                    directory + File.separatorChar + fileName);
            ObjectInputStream objIn = new ObjectInputStream(in);

            object = (CachedObject) objIn.readObject();
            in.close();
            if (debug)
                Debug.trace(
                    "Read " + object.url + " from disk.");
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return object;
    }

    public String getName() {
        return name;
    }

    boolean isExpired(FileInfo info) {
        // Needs setManager to have been called, since the decision is left entirely to the
        // manager.
        return cacheManager.isExpired(
            info.expires,
            info.recieved,
            info.lastModified,
            info.maxAge);
    }

    void writeDictionary() {
        // write everything, saves one write for each change.
        // fileNames and infos should always be in sync, else there is a bug.
        try {
            // Writes to dictionary.tmp first and swaps it in only after a complete write, so a
            // failure midway leaves the previous dictionary.ice in place.
            FileOutputStream out =
                new FileOutputStream(
                    directory
                        + File.separatorChar
                        + "dictionary.tmp");
            DataOutputStream dataOut = new DataOutputStream(out);
            FileInfo info;
            Enumeration elem = infos.elements();
            dataOut.writeInt(infos.size());
            while (elem.hasMoreElements()) {
                info = (FileInfo) elem.nextElement();
                dataOut.writeInt(info.url.length());
                dataOut.writeChars(info.url);
                dataOut.writeLong(info.lastModified);
                dataOut.writeLong(info.lastAccessed);
                dataOut.writeLong(info.recieved);
                dataOut.writeLong(info.expires);
                dataOut.writeLong(info.maxAge);
            }
            dataOut.close();
            out.close();
            File from =
                new File(
                    directory
                        + File.separatorChar
                        + "dictionary.tmp");
            File to =
                new File(
                    directory
                        + File.separatorChar
                        + "dictionary.ice");
            if (to.exists())
                to.delete();
            from.renameTo(to);
        } catch (IOException e) {
        }
    }

    // read the dictionary to rebuild the cache.
    boolean readDictionary() {
        // Entries go into a separate table so infos is replaced only after the whole file parses;
        // fileNames is not touched.
        Hashtable theInfos = new Hashtable();
        FileInputStream in = null;
        try {
            String path =
                directory
                    + File.separatorChar
                    + "dictionary.ice";
            in = new FileInputStream(path);
            DataInputStream dataIn = new DataInputStream(in);
            FileInfo info;
            StringBuffer stringBuffer;
            int size = dataIn.readInt();
            for (int i = 0; i < size; i++) {
                info = new FileInfo();
                stringBuffer = new StringBuffer();
                int length = dataIn.readInt();
                // readChar mirrors the writeChars used when writing, reading two bytes per char.
                for (int j = 0; j < length; j++)
                    stringBuffer.append(dataIn.readChar());
                info.url = new String(stringBuffer);
                info.lastModified = dataIn.readLong();
                info.lastAccessed = dataIn.readLong();
                info.recieved = dataIn.readLong();
                info.expires = dataIn.readLong();
                info.maxAge = dataIn.readLong();
                if (debug)
                    Debug.trace(
                        "Read info for url "
                            + info.url
                            + " from dictionary.");
                theInfos.put(info.url, info);
            }
            in.close();
        } catch (IOException e) {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e2) {
            }
            // An unreadable or truncated dictionary is deleted so the same data is not read again;
            // infos keeps its previous contents and false is returned.
            File deleteFile =
                new File(
                    directory
                        + File.separatorChar
                        + "dictionary.ice");
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
            return false;
        }
        if (infos != null)
            infos.clear();
        infos = theInfos;
        if (debug)
            Debug.trace(
                "Read dictionary from file "
                    + directory
                    + File.separatorChar
                    + "dictionary.ice");
        return true;
    }

    void rebuild() {
        CachedObject object;
        FileInfo fileInfo;
        Hashtable files = new Hashtable();
        Hashtable theInfos = new Hashtable();
        // Tries to deserialize every file in the directory as a CachedObject; files that are not
        // serialization streams, such as the dictionary files, throw and are skipped.
        File directory = new File(this.directory);
        if (directory.isDirectory()) {
            if (debug)
                Debug.trace(
                    "Rebuilding file cache, using directory "
                        + directory
                        + " for file cache");
            String[] list = directory.list();
            for (int i = 0; i < list.length; i++) {
                FileInputStream in = null;
                try {
                    in =
                        new FileInputStream(
                            this.directory
                                + File.separatorChar
                                + list[i]);
                    ObjectInputStream objIn =
                        new ObjectInputStream(in);
                    object = (CachedObject) objIn.readObject();
                    if (object != null)
                        object.session = session;
                    in.close();
                    fileInfo = new FileInfo();
                    fileInfo.url = object.url;
                    fileInfo.lastModified = object.lastModified;
                    fileInfo.lastAccessed = object.lastAccessed;
                    fileInfo.recieved = object.recieved;
                    fileInfo.expires = object.expires;
                    fileInfo.maxAge = object.maxAge;
                    theInfos.put(fileInfo.url, fileInfo);
                    // new files are named after the highest number on disk
                    fileCounter = Math.max(fileCounter, Integer.parseInt(list[i].replaceAll("[^0-9]", "")) + 1);
                    files.put(fileInfo.url, list[i]);
                    currentSize += new File(this.directory + File.separatorChar + list[i]).length();
                    if (debug)
                        Debug.trace(
                            fileInfo.url
                                + " was read from disk. "
                                    + "The data for that object is in "
                                    + list[i]);
                } catch (IOException e) {
                } catch (ClassNotFoundException e) {
                    // do nothing
                } finally {
                    // Closes the stream even when reading failed partway.
                    try {
                        if (in != null)
                            in.close();
                    } catch (IOException e) {
                    }
                }
            }
            // The tables are replaced only when the path is a directory; otherwise the previous
            // ones stay.
            infos = theInfos;
            fileNames = files;
        } else {
            if (debug)
                Debug.trace(
                    "Rebuild of file cache failed: "
                        + directory
                        + " should be a directory but is not.");
        }
    }

    String getOldest() {
        // Linear scan for the smallest lastAccessed; with strict less-than the first entry
        // enumerated wins ties, and an empty table gives null.
        Enumeration elem = infos.elements();
        FileInfo info;
        String oldest = null;
        long oldTime = Long.MAX_VALUE;
        while (elem.hasMoreElements()) {
            info = (FileInfo) elem.nextElement();
            if (info.lastAccessed < oldTime) {
                oldTime = info.lastAccessed;
                oldest = info.url;
            }
        }
        return oldest;
    }

    String findHeader(CachedObject object, String head) {
        // Compares whole header entries ignoring case and returns the first match, or null when
        // none matches.
        for (int i = 0; i < object.headers.length; i++) {
            if (object.headers[i].equalsIgnoreCase(head)) {
                return object.headers[i];
            }
        }
        return null;
    }
}
