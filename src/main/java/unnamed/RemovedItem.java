/*
 * Marker that wraps a removed list node. toString gives "Removed[", then the node's own string,
 * then "]".
 */
package unnamed;

public final class RemovedItem {
    public final ListNode item;

    public RemovedItem(ListNode item) {
        this.item = item;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Removed[");
        sb.append(this.item);
        sb.append(']');
        return sb.toString();
    }
}
