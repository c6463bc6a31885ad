package ice.net;

/**
 * A message digest that the runtime may lack: its implementation, ice.net.MyMessageDigest,
 * is loaded by name.
 */
public interface MyDigest {
    /** Returns a digest for the algorithm; throws when the runtime has none. */
    MyDigest getInstance(String algorithm) throws Exception;

    byte[] digest(byte[] input);
}
