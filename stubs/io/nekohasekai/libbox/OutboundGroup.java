// Stand-in for libbox's OutboundGroup (the core is not served): a selector or urltest group of the running config.
package io.nekohasekai.libbox;

import java.util.List;

public final class OutboundGroup {
    final String tag, type, selected;
    final boolean selectable, expand;
    final List<OutboundGroupItem> items;

    OutboundGroup(String tag, String type, boolean selectable, String selected, boolean expand, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.type = type;
        this.selectable = selectable;
        this.selected = selected;
        this.expand = expand;
        this.items = items;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public boolean getSelectable() {
        return selectable;
    }

    public String getSelected() {
        return selected;
    }

    public boolean getIsExpand() {
        return expand;
    }

    public OutboundGroupItemIterator getItems() {
        return new OutboundGroupItemIterator(items);
    }
}
