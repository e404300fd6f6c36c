/*
 * Builds and maintains the VPN service's foreground notification. ServiceNotification holds the
 * shared state: profile name, poster, closed flag, last content, traffic updater and receiver
 * registration. NotificationBuilder turns the options into a platform notification with an
 * optional open-app intent and stop action. NotificationTask runs the status session behind the
 * traffic line, and once close runs, the screen receiver no longer starts one.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.lantatra.sing_box.service.SingBoxVpnService
import kotlinx.coroutines.CoroutineScope

/** The service's foreground notification: id 23308, built from [settings]. */
class ServiceNotification(
    @JvmField val service: SingBoxVpnService,
    @JvmField val settings: NotificationOptions,
    @JvmField val scope: CoroutineScope,
) {
    class Profile(@JvmField val name: String)

    /**
     * The name prefers sessionName, then title, then the app's label.
     */
    @JvmField val profile = Profile(settings.sessionName ?: settings.title ?: applicationLabel(service))
    @JvmField val manager = NotificationPoster(service.getSystemService(NotificationManager::class.java)!!)
    /**
     * Volatile so that a close on another thread is seen by the receiver before it starts an
     * updater.
     */
    @JvmField @Volatile var closed = false
    @JvmField var lastContent: String? = null
    @JvmField var updater: NotificationTask? = null
    @JvmField var receiverRegistered = false

    /** The traffic line runs only while the screen is on. */
    @JvmField val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Screen off stops and drops the updater. Any other broadcast starts one unless the
            // notification is closed, traffic is hidden or an updater already runs.
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                updater?.stop()
                updater = null
            } else if (!closed && settings.showTraffic && updater == null) {
                updater = NotificationTask(2, this@ServiceNotification).also { it.start(scope) }
            }
        }
    }

    fun createBuilder(): NotificationBuilder = NotificationBuilder(service, settings, settings.title ?: applicationLabel(service))

    fun close() {
        closed = true
        updater?.stop()
        updater = null
        // unregisterReceiver throws for a receiver that isn't registered, so the flag and
        // runCatching keep a repeated close quiet.
        if (receiverRegistered) runCatching { service.unregisterReceiver(screenReceiver) }
        receiverRegistered = false
    }
}

/** Posts notifications through the platform's manager. */
class NotificationPoster(@JvmField val platformManager: NotificationManager) {
    fun notify(tag: String?, id: Int, notification: Notification) = platformManager.notify(tag, id, notification)
}

/** The service notification's parts; [build] makes the platform notification. */
class NotificationBuilder(
    private val service: SingBoxVpnService,
    private val settings: NotificationOptions,
    private val title: String,
) {
    @JvmField var contentText: CharSequence? = settings.content

    fun build(): Notification {
        // Channels exist only from Android 8, so older versions use the deprecated constructor
        // without one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(service, settings.channelId)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(service)
        }
        builder.setContentTitle(title)
            .setContentText(contentText)
            .setSmallIcon(drawableResource(service, settings.icon))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // Apps targeting Android 12 or later must declare each PendingIntent's mutability. An app
        // with no launch intent gets no tap action.
        service.packageManager.getLaunchIntentForPackage(service.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        if (settings.showStopAction) {
            // The stop action sends ACTION_STOP to the service itself through a service
            // PendingIntent.
            val stop = Intent(service, SingBoxVpnService::class.java).setAction(SingBoxVpnService.ACTION_STOP)
            @Suppress("DEPRECATION")
            builder.addAction(
                Notification.Action.Builder(
                    0,
                    settings.stopActionTitle,
                    PendingIntent.getService(service, 1, stop, PendingIntent.FLAG_IMMUTABLE),
                ).build(),
            )
        }
        return builder.build()
    }

    companion object {
        /** The platform keeps at most this many characters of a notification text. */
        @JvmStatic fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > 5 * 1024) text.subSequence(0, 5 * 1024) else text
    }
}

/** Kind 2: the notification's traffic line, a status session of the core while it runs. */
class NotificationTask(private val kind: Int, private val notification: ServiceNotification) {
    private var session: SingBoxListener? = null

    fun start(scope: CoroutineScope) {
        // Only kind 2 opens a session; any other kind makes start do nothing.
        if (kind == 2) session = SingBoxListener(2, notification).also { it.start(scope) }
    }

    fun stop() {
        session?.stop()
        session = null
    }
}

fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
    // RECEIVER_NOT_EXPORTED, available from Android 13, keeps other apps' broadcasts out, while
    // system broadcasts such as screen on and off still arrive.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        context.registerReceiver(receiver, filter)
    }
}
