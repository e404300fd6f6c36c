// Stand-in for libbox's LogIterator (the core is not served): the entries of a logs update.
package io.nekohasekai.libbox;

public final class LogIterator extends SeqIterator<LogEntry> {
    LogIterator(Iterable<LogEntry> items) {
        super(items);
    }
}
