/*
 * Callback taking one changed value, of any type, per call.
 */
package unnamed;

public interface ResultCallback {

    void onChanged(Object obj);
}
