/*
 * Quick Settings tile that mirrors the VPN connection state and toggles the VPN service. While the
 * tile is listening, a state listener posts updateTile to the main handler, and updateTile maps
 * the state, a stored label and a configured icon onto the tile. A click first asks for an unlock
 * if the keyguard is locked. toggle then starts SingBoxVpnService, opens the app when VPN
 * permission or a saved config is missing, or requests a user-initiated stop.
 */
package com.lantatra.sing_box.service

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import unnamed.OptionsStore
import unnamed.ConnectionState
import unnamed.VpnState
import unnamed.VpnStateHolder
import unnamed.applicationLabel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class SingBoxTileService : TileService() {

    /**
     * State listeners may fire on any thread, so the update is posted through
     * VpnStateHolder.mainHandler.
     */
    private val listener: (VpnState) -> Unit = { VpnStateHolder.mainHandler.post { updateTile() } }

    override fun onStartListening() {
        super.onStartListening()
        // Registered only between onStartListening and onStopListening, so updates are posted only
        // while the tile is listening.
        VpnStateHolder.listeners.add(listener)
        updateTile()
    }

    override fun onStopListening() {
        VpnStateHolder.listeners.remove(listener)
        super.onStopListening()
    }

    /**
     * False when the KeyguardManager service is not available.
     */
    private val deviceLocked get() =
        getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

    private fun updateTile() {
        val tile = qsTile ?: return
        val settings = OptionsStore(this)
        // Both transitional states map to unavailable, so the tile shows as disabled until a start
        // or stop finishes.
        tile.state = when (VpnStateHolder.current.state) {
            ConnectionState.Stopped -> Tile.STATE_INACTIVE
            ConnectionState.Starting -> Tile.STATE_UNAVAILABLE
            ConnectionState.Started -> Tile.STATE_ACTIVE
            ConnectionState.Stopping -> Tile.STATE_UNAVAILABLE
        }
        // Uses the "tileLabel" preference if set, otherwise the application label.
        tile.label = settings.preferences.getString("tileLabel", null) ?: applicationLabel(this)
        // Resolve the configured icon by name; fall back to the app icon, then a system icon.
        runCatching {
            // Looks the name up as a drawable first, then as a mipmap; a blank or unknown name
            // yields 0. For example, a name found only under mipmap resolves to that mipmap id.
            var res = settings.notificationOptions().icon?.let {
                if (it.isNotBlank()) listOf("drawable", "mipmap").firstNotNullOfOrNull { t ->
                    resources.getIdentifier(it, t, packageName).takeIf { r -> r != 0 }
                } else null
            } ?: 0
            if (res == 0) res = applicationInfo.icon
            if (res == 0) res = android.R.drawable.ic_lock_lock
            tile.icon = Icon.createWithResource(this, res)
        }
        tile.updateTile()
    }

    override fun onClick() {
        if (deviceLocked) unlockAndRun { toggle() } else toggle()
    }

    private fun toggle() {
        when (VpnStateHolder.current.state) {
            ConnectionState.Stopped -> {
                // prepare returns null only when VPN permission is already granted; an intent or
                // an exception sends the user to the app instead.
                val prepared = runCatching { VpnService.prepare(this) == null }.getOrDefault(false)
                if (!prepared) {
                    startApp()
                    return
                }
                // Starting requires last_config.json under filesDir/sing-box; without it the app
                // is opened.
                val configured = File(applicationContext.filesDir.resolve("sing-box"), "last_config.json").isFile
                if (!configured) {
                    startApp()
                    return
                }
                try {
                    SingBoxVpnService.start(this)
                } catch (e: Exception) {
                    Log.w("sing_box", "tile start", e)
                    startApp()
                }
            }
            ConnectionState.Starting, ConnectionState.Started -> {
                // If no service instance exists, nothing is stopped, but the tile is still
                // refreshed below.
                SingBoxVpnService.instance?.requestStop(userInitiated = true)
            }
            // Clicks during stopping are ignored.
            ConnectionState.Stopping -> Unit
        }
        updateTile()
    }

    private fun startApp() {
        val intent: Intent?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            val pendingIntent = intent?.let { PendingIntent.getActivity(this, 3, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
            if (pendingIntent != null) startActivityAndCollapse(pendingIntent)
        } else {
            intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            if (intent != null) startActivityAndCollapse(intent)
        }
    }

    companion object {
        val statusListenerRegistered = AtomicBoolean(false)
    }
}
