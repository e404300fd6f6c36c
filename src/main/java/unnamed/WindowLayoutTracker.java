/*
 * Receives window layout updates, translates each one into WindowLayoutData, keeps the newest and
 * pushes it to every registered listener. One lock guards both the latest value and the listener
 * set, so updates and registrations never interleave.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.core.util.function.Consumer;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutTracker implements LayoutListener, Consumer {
    public final Context context;
    public final ReentrantLock lock;
    public final LinkedHashSet listeners;
    public WindowLayoutData latestInfo;

    public WindowLayoutTracker(Context context) {
        this.context = context;
        this.lock = new ReentrantLock();
        this.listeners = new LinkedHashSet();
    }

    public final void updateLayoutInfo(WindowLayoutInfo windowLayoutInfo) {
        windowLayoutInfo.getClass();
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            // Listeners are called in registration order while the lock is held. A slow listener
            // therefore delays the rest of the update and any registration waiting on the lock.
            this.latestInfo = WindowLayoutMapper.translate(this.context, windowLayoutInfo);
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((LayoutListener) it.next()).accept(this.latestInfo);
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    @Override
    public final void accept(Object obj) {
        updateLayoutInfo((WindowLayoutInfo) obj);
    }

    public final void addListener(LayoutListener layoutCallback) {
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            // A new listener first receives the latest layout, if an update has arrived, so it
            // does not wait for the next change. Adding the same listener twice replays the layout
            // again but keeps one entry in the set.
            WindowLayoutData windowLayoutData = this.latestInfo;
            if (windowLayoutData != null) {
                layoutCallback.accept(windowLayoutData);
            }
            this.listeners.add(layoutCallback);
        } finally {
            reentrantLock.unlock();
        }
    }
}
