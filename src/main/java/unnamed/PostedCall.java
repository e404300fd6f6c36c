/*
 * Deferred call that, when run, delivers its code and argument to the owner's target through
 * CallReceiver.onCall. The target must implement CallReceiver.
 */
package unnamed;

public final class PostedCall implements Runnable {
    public final CallDispatcher owner;
    public final int code;
    public final Object arg;

    public PostedCall(CallDispatcher callDispatcher, int code, Object arg) {
        this.owner = callDispatcher;
        this.code = code;
        this.arg = arg;
    }

    @Override
    public final void run() {
        ((CallReceiver) this.owner.target).onCall(this.code, this.arg);
    }
}
