/*
 * Checks how a DelayedTask joins a DelayedTaskQueue heap whose root is the earliest deadline. The
 * current time given on each add must never lower the queue's time, and a deadline earlier than
 * that time is raised to it. It also checks that disposed tasks and tasks for a completed loop are
 * refused, each with its own return code.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DelayedTaskTest {
    private final DelayedTaskQueue queue = new DelayedTaskQueue(100);
    private final EventLoopBase loop = new EventLoopBase();

    private static DelayedTask task(long nanos) {
        return new DelayedTask(nanos) {
            @Override
            public void run() {
            }
        };
    }

    @Test
    public void addsInDeadlineOrderNeverBeforeTheQueueTime() {
        DelayedTask late = task(300), early = task(200), middle = task(250), stale = task(50);
        // Adding at time 150 sets the queue's time to 150. The later add at 140 leaves it at 150,
        // and early, at 200, becomes the root.
        assertEquals(0, late.tryAddToHeap(150, queue, loop));
        assertEquals(0, early.tryAddToHeap(150, queue, loop));
        assertEquals(0, middle.tryAddToHeap(140, queue, loop));
        assertEquals(150, queue.timeNow);
        assertSame(early, queue.nodes[0]);
        // stale's deadline of 50 is raised to 160, the time passed in, and it becomes the new
        // root.
        assertEquals(0, stale.tryAddToHeap(160, queue, loop));
        assertEquals(160, stale.nanos);
        assertSame(stale, queue.nodes[0]);
        // Disposing removes a task from the heap and sets its index to -1, so the root falls back
        // to early, and then to middle once early goes.
        stale.dispose();
        assertEquals(-1, stale.heapIndex);
        assertSame(early, queue.nodes[0]);
        early.dispose();
        assertSame(middle, queue.nodes[0]);
    }

    @Test
    public void refusesOnceDisposedOrOnceTheLoopCompleted() {
        DelayedTask disposed = task(200);
        disposed.dispose();
        // A disposed task gets 2 and cannot be given a heap afterwards.
        assertEquals(2, disposed.tryAddToHeap(150, queue, loop));
        assertThrows(IllegalArgumentException.class, () -> disposed.setHeap(queue));
        loop.completed = 1;
        // Once the loop is marked completed a new task gets 1, and the queue's node array is never
        // allocated.
        assertEquals(1, task(200).tryAddToHeap(150, queue, loop));
        assertNull(queue.nodes);
    }
}
