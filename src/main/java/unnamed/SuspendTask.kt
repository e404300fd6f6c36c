/*
 * Performs one suspend operation picked by kind: a locked store read wrapped in a Pair, a file
 * read that yields an Outcome, or an I/O request handed to the plugin.
 */
package unnamed

import com.lantatra.sing_box.SingBoxPlugin
import java.io.FileInputStream
import java.io.FileNotFoundException

internal class SuspendTask(
    private val kind: Int,
    private val plugin: SingBoxPlugin?,
    private val target: Any,
) {
    suspend fun run(): Any? = when (kind) {
        0 -> {
            val store = target as DataStoreImpl<*>
            val result: StoreState<*> = try {
                store.readDataOrHandleCorruption(true)
            } catch (e: Throwable) {
                // A failed fetch is wrapped, not thrown, so this branch always yields a
                // Pair.
                ReadFailureState<Any?>(e, store.store.getVersion())
            }
            Pair(result, true)
        }

        1 -> {
            val storage = target as FileStorage
            try {
                // Only FileNotFoundException is caught here, so other errors from the first read
                // propagate.
                FileInputStream(storage.file).use { readOutcome(it) }
            } catch (e: FileNotFoundException) {
                // Retry once if the file exists, otherwise fall back to Outcome(true)
                if (storage.file.exists()) {
                    try {
                        FileInputStream(storage.file).use { readOutcome(it) }
                    } catch (error: Exception) {
                        // A second FileNotFoundException is reported against the file's parent
                        // directory, and any other error is rethrown unchanged.
                        throw if (error is FileNotFoundException) {
                            fileAccessError(storage.file.parent, error)
                        } else {
                            error
                        }
                    }
                } else {
                    Outcome(true)
                }
            }
        }

        else -> {
            // The request is refused before any I/O starts when the VPN state is not ready, and
            // when it is accepted the branch returns null.
            if (!VpnStateHolder.isReady()) {
                throw PluginException.notRunning()
            }
            val holder = ResultHolder(7, target)
            plugin!!.io(holder)
            null
        }
    }
}
