package unnamed;

public final class Utils {
    /** Refuses what this build has no support for, such as a field set holding fields. */
    public static void fail() {
        throw new UnsupportedOperationException();
    }
}
