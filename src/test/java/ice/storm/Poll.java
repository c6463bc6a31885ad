package ice.storm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Waits for what the browser does on its own threads. */
public class Poll {
    /** Waits up to ten seconds for the condition to hold. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Returns the location Main makes of a file. */
    public static String uri(File f) {
        return "file://localhost" + f.getAbsolutePath();
    }
}
