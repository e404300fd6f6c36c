// Stand-in for libbox's OutboundGroupIterator (the core is not served): the groups of a groups update.
package io.nekohasekai.libbox;

public final class OutboundGroupIterator extends SeqIterator<OutboundGroup> {
    OutboundGroupIterator(Iterable<OutboundGroup> items) {
        super(items);
    }
}
