package ice.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MyDigest through java.security.MessageDigest.
 */
public class MyMessageDigest implements MyDigest {
    private MessageDigest md;

    public MyMessageDigest() {}

    public MyDigest getInstance(String algorithm) throws NoSuchAlgorithmException {
        MyMessageDigest d = new MyMessageDigest();
        d.md = MessageDigest.getInstance(algorithm);
        return d;
    }

    public byte[] digest(byte[] input) {
        return md.digest(input);
    }
}
