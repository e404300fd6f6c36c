package unnamed;

import java.util.Arrays;

/**
 * The delayed tasks of an event loop, a binary min-heap by deadline: nodes[0] is the earliest.
 * Callers hold its lock.
 */
public final class DelayedTaskQueue extends ThreadSafeHeap {
    public DelayedTask[] nodes;
    private int size;
    /** The loop's time as last seen; it only moves forward. */
    public long timeNow;

    public DelayedTaskQueue(long timeNow) {
        this.timeNow = timeNow;
    }

    public void addImpl(DelayedTask node) {
        node.setHeap(this);
        DelayedTask[] a = nodes;
        if (a == null) {
            nodes = a = new DelayedTask[4];
        } else if (size == a.length) {
            nodes = a = Arrays.copyOf(a, size * 2);
        }
        int i = size++;
        a[i] = node;
        node.heapIndex = i;
        siftUp(i);
    }

    public void removeAt(int index) {
        DelayedTask[] a = nodes;
        size--;
        if (index < size) {
            swap(index, size);
            int parent = (index - 1) / 2;
            if (index > 0 && a[index].compareTo(a[parent]) < 0) {
                swap(index, parent);
                siftUp(parent);
            } else {
                siftDown(index);
            }
        }
        DelayedTask removed = a[size];
        a[size] = null;
        removed.setHeap(null);
        removed.heapIndex = -1;
    }

    private void siftUp(int i) {
        while (i > 0) {
            int parent = (i - 1) / 2;
            if (nodes[parent].compareTo(nodes[i]) <= 0) return;
            swap(i, parent);
            i = parent;
        }
    }

    private void siftDown(int i) {
        while (true) {
            int child = 2 * i + 1;
            if (child >= size) return;
            if (child + 1 < size && nodes[child + 1].compareTo(nodes[child]) < 0) child++;
            if (nodes[i].compareTo(nodes[child]) <= 0) return;
            swap(i, child);
            i = child;
        }
    }

    private void swap(int i, int j) {
        DelayedTask ni = nodes[i];
        DelayedTask nj = nodes[j];
        nodes[i] = nj;
        nodes[j] = ni;
        ni.heapIndex = j;
        nj.heapIndex = i;
    }
}
