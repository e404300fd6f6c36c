/*
 * Lists the four connection lifecycle states, each carrying a lowercase text label.
 */
package unnamed;

public enum ConnectionState {
    Stopped("disconnected"),
    Starting("connecting"),
    Started("connected"),
    Stopping("disconnecting");
    public final String label;

    ConnectionState(String label) {
        this.label = label;
    }
}
