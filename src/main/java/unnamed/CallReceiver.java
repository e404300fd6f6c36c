/*
 * Declares a single callback that takes an int code and an untyped argument.
 */
package unnamed;

public interface CallReceiver {
    void onCall(int code, Object arg);
}
