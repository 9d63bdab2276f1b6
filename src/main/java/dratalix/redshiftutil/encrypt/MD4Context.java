/*
 * Bundles three zero-filled arrays, four ints, two ints and 64 bytes, allocated per instance.
 */
package dratalix.redshiftutil.encrypt;

public class MD4Context {
    public int state[] = null;
    public int count[] = null;
    /**
     * Package-private, unlike the two public arrays above.
     */
    byte buffer[] = null;

    public MD4Context() {
        state = new int[4];
        count = new int[2];
        buffer = new byte[64];
    }
}
