// Stand-in for libbox's ExchangeContext (the core is not served): one DNS query handed to the platform; answer holds the addresses (lines), the raw reply or the rcode.
package io.nekohasekai.libbox;

import java.util.concurrent.CompletableFuture;

public class ExchangeContext {
    public final CompletableFuture<Object> answer = new CompletableFuture<>();
    private Runnable cancelHook;

    public synchronized void onCancel(Runnable hook) {
        cancelHook = hook;
        if (answer.isCancelled()) hook.run();
    }

    public void cancel() {
        Runnable hook;
        synchronized (this) {
            answer.cancel(false);
            hook = cancelHook;
        }
        if (hook != null) hook.run();
    }

    public void success(String addresses) {
        answer.complete(addresses);
    }

    public void rawSuccess(byte[] message) {
        answer.complete(message);
    }

    public void errorCode(int code) {
        answer.complete(code);
    }
}
