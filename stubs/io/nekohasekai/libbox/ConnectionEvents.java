// Stand-in for libbox's ConnectionEvents (the core is not served): a connections update: events in order; reset means the list starts over.
package io.nekohasekai.libbox;

public final class ConnectionEvents extends SeqIterator<ConnectionEvent> {
    final boolean reset;

    ConnectionEvents(boolean reset, Iterable<ConnectionEvent> items) {
        super(items);
        this.reset = reset;
    }

    public boolean getReset() {
        return reset;
    }
}
