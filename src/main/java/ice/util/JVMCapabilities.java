package ice.util;

/**
 * Tells which Java version runs the program, from <code>java.specification.version</code>:
 * "1.1" is major 1, minor 1; "17" is major 17, minor 0.
 */
public class JVMCapabilities {
    public static int getMajorVersion() {
        return versionPart(0);
    }

    public static int getMinorVersion() {
        return versionPart(1);
    }

    private static int versionPart(int index) {
        String[] parts = Defs.sysProperty("java.specification.version", "1.1").split("\\.");
        try {
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
