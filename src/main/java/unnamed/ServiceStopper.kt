/*
 * Stops the VPN service in order. It optionally clears the saved running flag, then closes the
 * given command server. Under the service's lifecycle lock it closes the tun, stops the
 * default-network holder, and closes and clears the service's own command server. Finally it stops
 * the service on the main thread.
 */
package unnamed

import android.util.Log
import com.lantatra.sing_box.service.SingBoxVpnService
import io.nekohasekai.libbox.CommandServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ServiceStopper(
    private val resetRunningFlag: Boolean,
    private val service: SingBoxVpnService,
    private val commandServer: CommandServer?,
    private val sessionId: String,
) {
    suspend operator fun invoke() {
        if (resetRunningFlag) {
            // commit writes synchronously, so the flag is saved before teardown begins.
            service.settings.preferences.edit().putBoolean("wasRunning", false).commit()
        }
        commandServer?.let { runCatching { it.closeService() } }
        service.lifecycle.withLock {
            service.closeTun()

            DefaultNetworkHolder.stop()
            service.commandServer?.let { server ->
                runCatching { server.closeService() }.onFailure { Log.w("sing_box", "close service", it) }

                runCatching { server.close() }
            }
            service.commandServer = null
        }
        withContext(Dispatchers.Main) {
            service.stopService(sessionId)
        }
    }
}
