package ice.util;

import java.io.IOException;

/**
 * An I/O failure with the product's error code: a group, a kind and a detail number,
 * for example (1,3,2) for a pilot that ran out of memory.
 */
public class ICEException extends IOException {
    public ICEException(int group, int kind, int detail) {
        super("Error "+group+"."+kind+"."+detail);
    }
}
