/*
 * Runs one of three service lifecycle actions, picked by kind, against a SingBoxVpnService. Kind 0
 * acts only while the shared connection state is Starting: it stamps the time, refreshes the
 * notification, may start a traffic updater and then updates idle mode. Kind 1 clears the
 * start-in-progress flag, and any other kind forces a stop.
 */
package unnamed

import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.util.Log

import com.lantatra.sing_box.service.SingBoxVpnService

internal class ServiceStateHandler(
    private val kind: Int,
    private val service: SingBoxVpnService,
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                if (VpnStateHolder.current.state == ConnectionState.Starting) {
                    VpnStateHolder.update(StateTimestamp(System.currentTimeMillis()))
                    val notification = service.notification
                    if (!notification.closed) {
                        notification.lastContent = null
                        // Notification failures are caught and logged at verbose level, so they
                        // never stop the rest of the startup work.
                        val error = runCatching {
                            val notifier = notification.manager
                            val builder = notification.createBuilder()
                            builder.contentText = NotificationBuilder.limitLength(notification.settings.content)
                            notifier.notify(null, SingBoxVpnService.NOTIFICATION_ID, builder.build())
                        }.exceptionOrNull()
                        if (error != null) {
                            Log.v("sing_box", "update notification: " + error.message)
                        }
                    }

                    val current = service.notification
                    val context = current.service
                    // The traffic updater starts only when traffic display is on, no updater is
                    // running yet and the platform allows notifications.
                    if (current.settings.showTraffic && current.updater == null &&
                        current.manager.platformManager.areNotificationsEnabled()
                    ) {
                        // The receiverRegistered flag keeps the screen on/off receiver from being
                        // registered twice across calls.
                        if (!current.receiverRegistered) {
                            val filter = IntentFilter().apply {
                                addAction(Intent.ACTION_SCREEN_ON)
                                addAction(Intent.ACTION_SCREEN_OFF)
                            }
                            registerReceiverCompat(context, current.screenReceiver, filter)
                            current.receiverRegistered = true
                        }
                        val powerManager = context.getSystemService(PowerManager::class.java)
                        // A missing PowerManager counts as an interactive screen, and while the
                        // screen is off the updater is left unstarted.
                        if ((powerManager == null || powerManager.isInteractive) && current.updater == null) {
                            val task = NotificationTask(2, current)
                            task.start(current.scope)
                            current.updater = task
                        }
                    }
                    service.updateIdleMode()
                }
            }

            1 -> {
                service.startInProgress = false
            }

            else -> {
                service.requestStop(force = true)
            }
        }
    }
}
