/*
 * Reads the service notification settings from the plugin's private preferences and creates the
 * matching channel. notificationOptions maps each notification.* key onto NotificationOptions,
 * with data class defaults for absent values; title, icon and sessionName stay null when unset.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** The service's notification, as initialize stores it. */
data class NotificationOptions(
    val channelId: String = "sing_box_vpn",
    val channelName: String = "VPN",
    val title: String? = null,
    val content: String = "Connected",
    val icon: String? = null,
    val showTraffic: Boolean = true,
    val showStopAction: Boolean = true,
    val stopActionTitle: String = "Stop",
    val sessionName: String? = null,
)

/** The plugin's and the service's settings in the `sing_box_service` preferences. */
class OptionsStore(context: Context) {
    val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)

    fun notificationOptions(): NotificationOptions {
        val defaults = NotificationOptions()
        // A null default lets ?: tell a missing key from a stored value. With no
        // notification.content the text is "Connected", while a stored empty string stays empty.
        return NotificationOptions(
            preferences.getString("notification.channelId", null) ?: defaults.channelId,
            preferences.getString("notification.channelName", null) ?: defaults.channelName,
            preferences.getString("notification.title", null),
            preferences.getString("notification.content", null) ?: defaults.content,
            preferences.getString("notification.icon", null),
            preferences.getBoolean("notification.showTraffic", defaults.showTraffic),
            preferences.getBoolean("notification.showStopAction", defaults.showStopAction),
            preferences.getString("notification.stopActionTitle", null) ?: defaults.stopActionTitle,
            preferences.getString("notification.sessionName", null),
        )
    }
}

object NotificationSetup {
    /** Creates the service notification's channel; quiet, as an ongoing status. */
    fun apply(context: Context, options: NotificationOptions) {
        // Channels exist only from Android 8 (API 26), so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Creating a channel again with the same id is allowed; the platform keeps the existing
        // channel and may only update its name.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(options.channelId, options.channelName, NotificationManager.IMPORTANCE_LOW),
        )
    }
}
