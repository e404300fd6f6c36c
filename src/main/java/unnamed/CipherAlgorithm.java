/*
 * Names the two supported cipher algorithms, each paired with its own Utils object built from a
 * distinct code, and resolves stored names to them.
 */
package unnamed;

public enum CipherAlgorithm {
    RSA_ECB_OAEPwithSHA_256andMGF1Padding(new Utils(6)),
    AES_GCM_NoPadding(new Utils(7));

    public final Utils provider;

    CipherAlgorithm(Utils provider) {
        this.provider = provider;
    }

    /**
     * Two extra names map onto existing constants. Any other name goes to valueOf, which throws
     * IllegalArgumentException for unknown names and NullPointerException for null.
     */
    public static CipherAlgorithm fromName(String name) {
        if ("AES_GCM_NoPadding_BIOMETRIC".equals(name)) {
            return AES_GCM_NoPadding;
        }
        else if ("RSA_ECB_PKCS1Padding".equals(name)) {
            return RSA_ECB_OAEPwithSHA_256andMGF1Padding;
        }
        return valueOf(name);
    }
}
