package com.lantatra.sing_box.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.BackgroundTask;
import unnamed.NullSafeStrings;

/**
 * Handles boot and package-replaced broadcasts by running the start-up work on a
 * background thread while the broadcast is kept pending.
 */
public final class BootReceiver extends BroadcastReceiver {

    /**
     * Only boot-completed and own-package-replaced broadcasts start work; any other action returns
     * before goAsync, so no pending result is created.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        if (!NullSafeStrings.equal(action, Intent.ACTION_BOOT_COMPLETED)
                && !NullSafeStrings.equal(action, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            return;
        }
        // goAsync keeps the broadcast pending after onReceive returns. Android expects finish() on
        // this result, which is why it is handed to the thread's task.
        final PendingResult result = goAsync();
        new Thread(new BackgroundTask(context, action, this, result), "sing-box-boot").start();
    }

    public static final int defaultZero = 0;
}
