package unnamed;

/**
 * Provider of the kind chosen by kind: 6 the RSA OAEP key cipher, 7 the AES-GCM storage cipher.
 */
public final class Utils {
    public final int kind;

    public Utils(int kind) {
        this.kind = kind;
    }
}
