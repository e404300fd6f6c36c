// Stand-in for libbox's OutboundGroupItemIterator (the core is not served): the outbounds of a group or of an outbounds update.
package io.nekohasekai.libbox;

public final class OutboundGroupItemIterator extends SeqIterator<OutboundGroupItem> {
    OutboundGroupItemIterator(Iterable<OutboundGroupItem> items) {
        super(items);
    }
}
