/*
 * Shared plugin helpers: argument and error text readers, the core's working directory under
 * filesDir/sing-box, one-time core setup, saving the last configuration, and icon, label and tile
 * lookups.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import com.lantatra.sing_box.service.SingBoxTileService
import io.nekohasekai.libbox.Libbox
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

private val libboxSetup = AtomicBoolean(false)

fun stringValue(map: Map<*, *>, key: String): String? = map[key] as? String

/**
 * A null or blank message falls back to the class name, so IllegalStateException("") gives
 * java.lang.IllegalStateException.
 */
fun Throwable.errorMessage(): String = message?.takeIf { it.isNotBlank() } ?: javaClass.name

fun workingDirectory(context: Context) = File(context.applicationContext.filesDir, "sing-box")

/** Gives the core its working directory, once per process. */
fun ensureLibboxSetup(context: Context) {
    // The unlocked read skips the lock once setup has run. The second read inside the lock stops
    // two racing callers from both calling Libbox.setup.
    if (libboxSetup.get()) return
    synchronized(libboxSetup) {
        if (libboxSetup.get()) return
        val directory = workingDirectory(context).apply { mkdirs() }
        Libbox.setup(directory.path)
        // Set only after setup returns, so a setup that throws leaves the flag false and the next
        // call tries again.
        libboxSetup.set(true)
    }
}

fun saveLastConfig(context: Context, config: String) {
    File(workingDirectory(context).apply { mkdirs() }, "last_config.json").writeText(config)
}

/** A drawable or mipmap of the app by name, else the app's icon. */
fun drawableResource(context: Context, name: String?): Int {
    if (!name.isNullOrBlank()) {
        for (type in listOf("drawable", "mipmap")) {
            val id = context.resources.getIdentifier(name, type, context.packageName)
            // getIdentifier returns 0 for an unknown name, so drawable is tried before mipmap; a
            // name found in neither falls back to the app icon.
            if (id != 0) return id
        }
    }
    return context.applicationInfo.icon
}

fun applicationLabel(context: Context): String =
    context.applicationInfo.loadLabel(context.packageManager).toString()

/** Asks the system to bind the tile so that it shows the current state. */
fun requestTileListeningState(context: Context) {
    runCatching {
        TileService.requestListeningState(context, ComponentName(context, SingBoxTileService::class.java))
    }
}
