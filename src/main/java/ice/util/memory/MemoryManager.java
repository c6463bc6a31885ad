package ice.util.memory;

import ice.util.Defs;

/**
 * Watches the Java heap. Memory is low when less than the reserve is free: by default
 * a sixteenth of the largest heap, or the number of bytes set by the property
 * <code>ice.util.memory.reserve</code>.
 */
public class MemoryManager {
    private static final MemoryManager instance = new MemoryManager();

    private final Runtime runtime = Runtime.getRuntime();
    private final long reserve = readReserve();

    private long readReserve() {
        try {
            return Long.parseLong(Defs.sysProperty("ice.util.memory.reserve", "").trim());
        } catch (NumberFormatException e) {
            return runtime.maxMemory() / 16;
        }
    }

    public static MemoryManager getInstance() {
        return instance;
    }

    private long free() {
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public boolean isLowMemory() {
        return free() < reserve;
    }

    /**
     * Tells whether <code>size</code> bytes can be taken and still leave the reserve free.
     */
    public boolean canAllocate(int size) {
        return free() - size >= reserve;
    }
}
