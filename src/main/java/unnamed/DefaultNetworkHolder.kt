package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/** The system's default network while the service runs, and the core's listener for it. */
object DefaultNetworkHolder {
    @JvmField @Volatile var network: Network? = null
    @JvmField @Volatile var listener: InterfaceUpdateListener? = null
    private var connectivity: ConnectivityManager? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onDefaultNetworkChanged(network)

        override fun onLost(network: Network) {
            if (network == this@DefaultNetworkHolder.network) onDefaultNetworkChanged(null)
        }
    }

    fun start(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        connectivity = manager
        network = manager.activeNetwork
        manager.registerDefaultNetworkCallback(callback)
    }

    fun stop() {
        connectivity?.let { runCatching { it.unregisterNetworkCallback(callback) } }
        connectivity = null
        network = null
    }

    /** Keeps [network] and tells the core its interface; no network is an empty interface. */
    @JvmStatic fun onDefaultNetworkChanged(network: Network?) {
        this.network = network
        val listener = listener ?: return
        val name = network?.let { connectivity?.getLinkProperties(it)?.interfaceName }
        if (name == null) {
            listener.updateDefaultInterface("", -1, false, false)
            return
        }
        val capabilities = connectivity?.getNetworkCapabilities(network)
        val index = runCatching { NetworkInterface.getByName(name)?.index }.getOrNull() ?: -1
        listener.updateDefaultInterface(
            name,
            index,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) == false,
        )
    }
}
