package ice.net;

/** What FileCache keeps in memory about each entry on disk. */
class FileInfo {
    String url;
    long lastModified, lastAccessed, recieved, expires, maxAge;
}
