/*
 * Bridges a Flutter app to a sing-box VPN on Android. One method channel, "sing_box", dispatches
 * calls, and ten event channels named "sing_box/<name>" hand their streams to handler objects.
 * Calls other than getPlatformVersion and initialize are rejected until initialize has succeeded;
 * initialize persists options to the "sing_box_service" preferences and sets up libbox. Most calls
 * go through respond, which launches on a main-thread coroutine scope, moves blocking work to IO
 * through io, and turns exceptions into channel errors. Permission requests park their Result in a
 * field until the matching Activity callback or an Activity detach completes it.
 */
package com.lantatra.sing_box

import android.Manifest
import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerExecutor
import com.lantatra.sing_box.service.SingBoxTileService
import com.lantatra.sing_box.service.SingBoxVpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.Libbox
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ConnectionState
import unnamed.NetworkQualityHandler
import unnamed.NotificationOptions
import unnamed.NotificationSetup
import unnamed.OptionsStore
import unnamed.PluginException
import unnamed.ScopedStreamHandler
import unnamed.SimpleStreamHandler
import unnamed.StunTestHandler
import unnamed.VpnStateHolder
import unnamed.applicationLabel
import unnamed.drawableResource
import unnamed.ensureLibboxSetup
import unnamed.errorMessage
import unnamed.requestTileListeningState
import unnamed.saveLastConfig
import unnamed.stringValue

/**
 * onAttachedToEngine must run before any other member is used, because channel and context are
 * lateinit and are assigned only there.
 */
public class SingBoxPlugin :
    FlutterPlugin,
    ActivityAware,
    MethodCallHandler,
    PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {

    private lateinit var channel: MethodChannel
    /**
     * Holds the application context from the engine binding, so it outlives any single Activity;
     * only onAttachedToEngine assigns it.
     */
    lateinit var context: Context

    /**
     * Every event channel created at attach time is kept here so that detach can unregister each
     * stream handler.
     */
    private val eventChannels = mutableListOf<EventChannel>()
    /**
     * SupervisorJob keeps one failed call from cancelling the others. Main.immediate runs each
     * launched block at once when the caller is already on the main thread, and every reply is
     * sent from the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Gates onMethodCall. It becomes true only at the end of a successful initialize and is never
     * reset.
     */
    private var initialized = false
    /**
     * Pending replies for permission requests in flight. A non-null value blocks a second request
     * of the same kind until a callback or an Activity detach clears it.
     */
    private var vpnPermissionResult: Result? = null
    private var notificationPermissionResult: Result? = null

    /**
     * Null whenever no Activity is attached, for example between onDetachedFromActivity and the
     * next attach.
     */
    private val activity: Activity?
        get() = activityBinding?.activity

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "sing_box")
        channel.setMethodCallHandler(this)

        // Each entry becomes an EventChannel named "sing_box/" plus its key, so "stats" is served
        // on "sing_box/stats".
        for ((name, handler) in mapOf<String, EventChannel.StreamHandler>(
            "status" to SimpleStreamHandler(1),
            "stats" to ScopedStreamHandler(scope, 5),
            "logs" to ScopedStreamHandler(scope, 3),
            "groups" to ScopedStreamHandler(scope, 2),
            "outbounds" to ScopedStreamHandler(scope, 4),
            "clash_mode" to ScopedStreamHandler(scope, 0),
            "connections" to ScopedStreamHandler(scope, 1),
            "notifications" to SimpleStreamHandler(0),
            "network_quality" to NetworkQualityHandler(context, scope),
            "stun" to StunTestHandler(context, scope),
        )) {
            eventChannels += EventChannel(binding.binaryMessenger, "sing_box/$name")
                .apply { setStreamHandler(handler) }
        }
    }

    /**
     * Clears the method handler and every stream handler before cancelling the scope, so no new
     * work is accepted while the running coroutines are cancelled.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannels.forEach { it.setStreamHandler(null) }
        eventChannels.clear()
        scope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Apart from getPlatformVersion and initialize, each method fails fast with
        // NOT_INITIALIZED before the first successful initialize. For example, "start" sent too
        // early never reaches the dispatch below.
        if (call.method != "getPlatformVersion" && call.method != "initialize" && !initialized) {
            result.error(
                "NOT_INITIALIZED",
                PluginException("NOT_INITIALIZED", "sing_box: initialize() has not been called").message,
                null,
            )
            return
        }

        // Cases that call result.success directly reply synchronously. Cases wrapped in respond or
        // command reply later from a coroutine, and any exception becomes an error reply.
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "initialize" -> respond(result) { initialize(call) }
            "start" -> respond(result) {
                // configPath is required and fails with INVALID_ARGUMENT if missing;
                // disableMemoryLimit defaults to false when absent.
                start(requireString(call, "configPath"), call.argument<Boolean>("disableMemoryLimit") ?: false)
            }
            "stop" -> respond(result) { stop() }
            "reload" -> respond(result) { reload(call.argument<String>("configPath")) }
            "getSingBoxVersion" -> respond(result) { io { Libbox.version() } }
            "getStatus" -> result.success(VpnStateHolder.current.state.label)
            "getStartedAt" -> result.success(VpnStateHolder.current.run {
                // startedAt is reported only in the Started state, so while the service is
                // Starting or Stopped the Dart side receives null.
                if (state == ConnectionState.Started) startedAt else null
            })
            "formatConfig" -> respond(result) { formatConfig(requireString(call, "config")) }
            "checkConfig" -> respond(result) { checkConfig(requireString(call, "config")) }
            "hasVpnPermission" -> result.success(hasVpnPermission())
            "requestVpnPermission" -> requestVpnPermission(result)
            "openVpnSettings" -> respond(result) { openVpnSettings() }
            "hasNotificationPermission" -> result.success(hasNotificationPermission())
            "requestNotificationPermission" -> requestNotificationPermission(result)
            "setServiceOptions" -> respond(result) { setServiceOptions(call.arguments as Map<*, *>) }
            "requestAddQuickSettingsTile" -> requestAddQuickSettingsTile(
                call.argument<String>("label"),
                result,
            )
            "getLastConfig" -> respond(result) { Storage.getLastConfig(context).orEmpty() }
            "storageRead" -> respond(result) { Storage.read(context, requireString(call, "key")) }
            "storageWrite" -> respond(result) {
                // The key is required, but the value may be null; it is handed to Storage.write
                // exactly as received.
                Storage.write(context, requireString(call, "key"), call.argument<String>("value"))
            }
            "setClashMode" -> command(result) { it.setClashMode(requireString(call, "mode")) }
            "setGroupExpand" -> command(result) {
                // A missing "expand" argument is treated as false.
                it.setGroupExpand(
                    requireString(call, "groupTag"),
                    call.argument<Boolean>("expand") ?: false,
                )
            }
            "closeConnection" -> command(result) { it.closeConnection(requireString(call, "id")) }
            "closeAllConnections" -> command(result) { it.closeConnections() }
            "selectOutbound" -> command(result) {
                it.selectOutbound(
                    requireString(call, "groupTag"),
                    requireString(call, "outboundTag"),
                )
            }
            "urlTest" -> command(result) { it.urlTest(requireString(call, "tag")) }
            "clearLogs" -> command(result) { it.clearLogs() }
            else -> result.notImplemented()
        }
    }

    /**
     * Persists the log, debug and notification options, sets up libbox, and returns the version,
     * the current status and the working directory path.
     */
    suspend fun initialize(call: MethodCall): Map<String, Any?> {
        val preferences = context.applicationContext.getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
        // Number accepts either an int or a long from the channel. Values of zero or less, such as
        // 0 or -5, are dropped and the stored value is kept.
        call.argument<Number>("logMaxLines")?.toInt()?.takeIf { it > 0 }?.let {
            preferences.edit().putInt("logMaxLines", it).apply()
        }
        call.argument<Boolean>("debug")?.let {
            preferences.edit().putBoolean("debug", it).apply()
        }

        val android = call.argument<Map<*, *>>("android")
        // Without an "android" map every default comes from NotificationOptions(). With one, each
        // missing key falls back to the literal shown, but title, icon and sessionName stay null.
        // A non-Boolean flag value falls back to true.
        val notification = if (android == null) {
            NotificationOptions()
        } else {
            NotificationOptions(
                stringValue(android, "notificationChannelId") ?: "sing_box_vpn",
                stringValue(android, "notificationChannelName") ?: "VPN",
                stringValue(android, "notificationTitle"),
                stringValue(android, "notificationContent") ?: "Connected",
                stringValue(android, "notificationIcon"),
                android["showTrafficInNotification"] as? Boolean ?: true,
                android["showStopAction"] as? Boolean ?: true,
                stringValue(android, "stopActionTitle") ?: "Stop",
                stringValue(android, "sessionName"),
            )
        }
        // All nine keys are written in one edit. A null string value removes its key, so an
        // omitted title clears any title saved earlier.
        preferences.edit()
            .putString("notification.channelId", notification.channelId)
            .putString("notification.channelName", notification.channelName)
            .putString("notification.title", notification.title)
            .putString("notification.content", notification.content)
            .putString("notification.icon", notification.icon)
            .putBoolean("notification.showTraffic", notification.showTraffic)
            .putBoolean("notification.showStopAction", notification.showStopAction)
            .putString("notification.stopActionTitle", notification.stopActionTitle)
            .putString("notification.sessionName", notification.sessionName)
            .apply()
        NotificationSetup.apply(context, notification)

        // Libbox setup touches the file system, so it runs on the IO dispatcher.
        io { ensureLibboxSetup(context) }

        // Register the tile's status listener only once per process.
        if (SingBoxTileService.statusListenerRegistered.compareAndSet(false, true)) {
            // The application context is captured so that the process-wide listener does not hold
            // on to a shorter-lived context. The compareAndSet above keeps repeated initialize
            // calls or a second engine from adding the listener twice.
            val applicationContext = context.applicationContext
            VpnStateHolder.listeners.add { requestTileListeningState(applicationContext) }
        }
        // Set only after every step above has completed. If any step throws, the flag stays false
        // and respond reports the error.
        initialized = true

        return mapOf(
            "singBoxVersion" to io { Libbox.version() },
            "status" to VpnStateHolder.current.state.label,
            "workingDirectory" to File(context.applicationContext.filesDir, "sing-box").path,
        )
    }

    /**
     * Validates first, then checks permission, then persists the options. After that it either
     * reloads a running service or starts a new one.
     */
    suspend fun start(configPath: String, disableMemoryLimit: Boolean) {
        // Validation fails with INVALID_CONFIG before anything is persisted or any state changes.
        checkConfig(configPath)
        if (!hasVpnPermission()) {
            throw PluginException("PERMISSION_DENIED", "VPN permission has not been granted")
        }
        val options = OptionsStore(context)
        // The memory-limit flag and the last config are written off the main thread.
        io {
            options.preferences.edit().putBoolean("disableMemoryLimit", disableMemoryLimit).apply()
            saveLastConfig(context, configPath)
        }

        val service = SingBoxVpnService.instance
        // A start request while Started or Starting reloads the existing service instead of
        // launching a second one.
        when (VpnStateHolder.current.state) {
            ConnectionState.Started,
            ConnectionState.Starting,
            -> {
                // Starting without an instance means the service is still coming up, so the call
                // returns quietly. Started without an instance fails as not running.
                if (service == null && VpnStateHolder.current.state == ConnectionState.Starting) return
                if (service == null) throw PluginException.notRunning()
                service.reload()
                return
            }
            else -> Unit
        }

        // Starting is published only from Stopped. Any other state goes straight to SingBoxVpnService.start
        // without changing state, and a failed start then leaves that state untouched.
        val fromStopped = VpnStateHolder.current.state == ConnectionState.Stopped
        // Clears the flag that stop() sets when it finds no service instance.
        if (fromStopped) {
            SingBoxVpnService.pendingStop = false
            // Publish the new state only when it actually changed.
            val updated = synchronized(VpnStateHolder.lock) {
                val current = VpnStateHolder.current
                // message is cleared but startedAt is kept. The new state is published only if the
                // data-class copy differs from the current value.
                val next = current.copy(state = ConnectionState.Starting, message = null)
                if (next == current) {
                    null
                } else {
                    VpnStateHolder.current = next
                    next
                }
            }
            if (updated != null) {
                // Listeners run later on the main handler, outside the lock, and each receives the
                // snapshot taken while the lock was held.
                VpnStateHolder.mainHandler.post { VpnStateHolder.listeners.forEach { it(updated) } }
            }
        }

        try {
            SingBoxVpnService.start(context)
        } catch (e: Exception) {
            val message = "android: cannot start the VPN service: ${e.errorMessage()}"
            // Rolls back to Stopped, with the failure message and startedAt reset to 0, only when
            // this call itself published Starting. Otherwise the state is left as it was.
            if (fromStopped) {
                val updated = synchronized(VpnStateHolder.lock) {
                    val current = VpnStateHolder.current
                    val next = current.copy(state = ConnectionState.Stopped, message = message, startedAt = 0L)
                    if (next == current) {
                        null
                    } else {
                        VpnStateHolder.current = next
                        next
                    }
                }
                if (updated != null) {
                    VpnStateHolder.mainHandler.post { VpnStateHolder.listeners.forEach { it(updated) } }
                }
            }
            // The failure is rethrown as START_FAILED, and respond passes that code to Dart.
            throw PluginException("START_FAILED", message)
        }
    }

    /**
     * With a live service, stopping is delegated to it and marked as user-initiated. Otherwise the
     * state is forced to Stopped here, unless it is already Stopped.
     */
    fun stop() {
        SingBoxVpnService.instance?.requestStop(userInitiated = true) ?: run {
            if (VpnStateHolder.current.state != ConnectionState.Stopped) {
                val preferences = context.applicationContext
                    .getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
                // Sets the flag for SingBoxVpnService to read; start() clears it again when it
                // begins from Stopped.
                SingBoxVpnService.pendingStop = true
                // commit() writes synchronously, so wasRunning=false is on disk before this method
                // returns.
                preferences.edit().putBoolean("wasRunning", false).commit()
                val updated = synchronized(VpnStateHolder.lock) {
                    val current = VpnStateHolder.current
                    // Unlike the rollback in start, this keeps startedAt and only clears the
                    // message.
                    val next = current.copy(state = ConnectionState.Stopped, message = null)
                    if (next == current) {
                        null
                    } else {
                        VpnStateHolder.current = next
                        next
                    }
                }
                if (updated != null) {
                    VpnStateHolder.mainHandler.post { VpnStateHolder.listeners.forEach { it(updated) } }
                }
            }
        }
    }

    /**
     * A null configPath reloads without validating or saving a new path. A non-null path is
     * checked and saved before the reload.
     */
    suspend fun reload(configPath: String?) {
        if (!VpnStateHolder.isReady()) {
            throw PluginException.notRunning()
        }
        configPath?.let {
            checkConfig(it)
            io { saveLastConfig(context, it) }
        }
        (SingBoxVpnService.instance ?: throw PluginException.notRunning()).reload()
    }

    /**
     * Libbox errors are wrapped as INVALID_CONFIG. The exception propagates out of withContext to
     * respond, which replies with that code.
     */
    suspend fun formatConfig(config: String): String = io {
        ensureLibboxSetup(context)
        try {
            Libbox.formatConfig(config).value
        } catch (e: Exception) {
            throw PluginException("INVALID_CONFIG", e.errorMessage())
        }
    }

    suspend fun checkConfig(config: String) = io {
        ensureLibboxSetup(context)
        try {
            Libbox.checkConfig(config)
        } catch (e: Exception) {
            throw PluginException("INVALID_CONFIG", e.errorMessage())
        }
    }

    /**
     * Runs block on Dispatchers.IO and hands its value or exception back in the caller's context.
     */
    suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * VpnService.prepare returns null once consent has been given. Any exception it throws is
     * reported as false.
     */
    private fun hasVpnPermission(): Boolean = runCatching {
        VpnService.prepare(context) == null
    }.getOrDefault(false)

    /**
     * Replies directly rather than through respond. If prepare returns no intent, consent already
     * exists and the reply is true. Otherwise the consent screen needs an attached Activity and no
     * other request in flight.
     */
    private fun requestVpnPermission(result: Result) {
        val intent = try {
            VpnService.prepare(context)
        } catch (e: Exception) {
            result.error("INTERNAL", e.errorMessage(), null)
            return
        }
        if (intent == null) {
            result.success(true)
            return
        }
        val activity = this.activity
        if (activity == null) {
            result.error(
                "NO_ACTIVITY",
                PluginException("NO_ACTIVITY", "This operation requires an attached Activity").message,
                null,
            )
            return
        }
        if (vpnPermissionResult != null) {
            result.error("INTERNAL", "A VPN permission request is already in progress", null)
            return
        }
        vpnPermissionResult = result
        try {
            activity.startActivityForResult(intent, REQUEST_VPN)
        } catch (e: Exception) {
            // Clears the parked reply when the launch fails, so a later request is not refused as
            // already in progress.
            vpnPermissionResult = null
            result.error("INTERNAL", e.errorMessage(), null)
        }
    }

    /**
     * Consumes every REQUEST_VPN result, even without a parked reply. Permission counts as granted
     * on RESULT_OK or when prepare now reports consent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_VPN) return false
        val pending = vpnPermissionResult ?: return true
        vpnPermissionResult = null
        pending.success(resultCode == Activity.RESULT_OK || hasVpnPermission())
        return true
    }

    /**
     * Without an Activity the application context is used, and Android requires
     * FLAG_ACTIVITY_NEW_TASK for a start from a non-Activity context.
     */
    fun openVpnSettings() {
        val intent = Intent(Settings.ACTION_VPN_SETTINGS)
        val activity = this.activity
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Before API 33, POST_NOTIFICATIONS is not a runtime permission, so the answer is always true
     * there.
     */
    private fun hasNotificationPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }

    /**
     * Follows the same steps as requestVpnPermission: it answers true at once when already
     * granted, and otherwise needs an Activity and no request in flight.
     */
    private fun requestNotificationPermission(result: Result) {
        if (hasNotificationPermission()) {
            result.success(true)
            return
        }
        val activity = this.activity
        if (activity == null) {
            result.error(
                "NO_ACTIVITY",
                PluginException("NO_ACTIVITY", "This operation requires an attached Activity").message,
                null,
            )
            return
        }
        if (notificationPermissionResult != null) {
            result.error("INTERNAL", "A notification permission request is already in progress", null)
            return
        }
        notificationPermissionResult = result
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_NOTIFICATIONS,
        )
    }

    /**
     * Each option is applied only when its key holds a Boolean. A missing or non-Boolean value
     * leaves both the preference and the component untouched.
     */
    fun setServiceOptions(arguments: Map<*, *>) {
        val preferences = context.applicationContext.getSharedPreferences("sing_box_service", Context.MODE_PRIVATE)
        val startOnBoot = arguments["startOnBoot"] as? Boolean
        if (startOnBoot != null) {
            preferences.edit().putBoolean("startOnBoot", startOnBoot).apply()
        }
        val quickSettingsTile = arguments["quickSettingsTile"] as? Boolean
        if (quickSettingsTile != null) {
            preferences.edit().putBoolean("quickSettingsTile", quickSettingsTile).apply()
            // Toggles the tile service component itself. DONT_KILL_APP keeps the process alive
            // while the setting changes.
            val component = ComponentName(context, SingBoxTileService::class.java)
            val manager = context.packageManager
            manager.setComponentEnabledSetting(
                component,
                if (quickSettingsTile) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                },
                PackageManager.DONT_KILL_APP,
            )
            // Tile state is refreshed only on enabling.
            if (quickSettingsTile) {
                requestTileListeningState(context)
            }
        }
    }

    /**
     * Replies with one of "added", "alreadyAdded", "declined" or "unsupported", and never with an
     * error. It needs API 33 or higher and an attached Activity.
     */
    private fun requestAddQuickSettingsTile(label: String?, result: Result) {
        val activity = this.activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity == null) {
            result.success("unsupported")
            return
        }
        val options = OptionsStore(context)
        val preferences = options.preferences
        // The flag is stored and the component enabled before the system prompt is shown, so they
        // stay set even if the user declines.
        preferences.edit().putBoolean("quickSettingsTile", true).apply()
        // A null or blank label leaves any previously stored label in place. The prompt falls back
        // to the application label when none is stored.
        if (!label.isNullOrBlank()) {
            preferences.edit().putString("tileLabel", label).apply()
        }
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, SingBoxTileService::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        requestTileListeningState(context)
        val statusBarManager = activity.getSystemService(StatusBarManager::class.java)
        if (statusBarManager == null) {
            result.success("unsupported")
            return
        }
        // The tile icon is the drawable named by the stored notification icon option.
        val icon = Icon.createWithResource(
            context,
            drawableResource(context, options.notificationOptions().icon),
        )
        try {
            val componentName = ComponentName(context, SingBoxTileService::class.java)
            statusBarManager.requestAddTileService(
                componentName,
                preferences.getString("tileLabel", null) ?: applicationLabel(context),
                icon,
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> context.mainExecutor
                    else -> HandlerExecutor(Handler(context.mainLooper))
                },
            ) { code ->
                result.success(
                    when (code) {
                        // Maps the system result codes to strings; any code not listed here is
                        // reported as "unsupported".
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "added"
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "alreadyAdded"
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "declined"
                        else -> "unsupported"
                    },
                )
            }
        } catch (e: Exception) {
            // A failing request is logged and reported as "unsupported" rather than as an error.
            Log.w(TAG, "requestAddTileService", e)
            result.success("unsupported")
        }
    }

    /**
     * Runs block against the live service's command client. A missing service or client fails as
     * not running through respond.
     */
    private fun command(result: Result, block: (CommandClient) -> Unit) {
        respond(result) {
            val client = SingBoxVpnService.instance?.commandClient
                ?: throw PluginException.notRunning()
            block(client)
        }
    }

    fun requireString(call: MethodCall, name: String): String =
        call.argument<String>(name)
            ?: throw PluginException("INVALID_ARGUMENT", "Missing argument \"$name\"")

    /**
     * A Unit result is sent as null, so blocks with no return value reply with null.
     * PluginException is caught first so that its own code survives; any other exception becomes
     * INTERNAL.
     */
    private fun respond(result: Result, block: suspend () -> Any?) {
        scope.launch {
            try {
                result.success(block().takeUnless { it == Unit })
            } catch (e: PluginException) {
                result.error(e.code, e.message, null)
            } catch (e: Exception) {
                result.error("INTERNAL", e.errorMessage(), null)
            }
        }
    }

    /**
     * Registers for both permission and Activity results so that the parked replies can be
     * completed.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change only unregisters the listeners. Parked replies are kept, so a request
     * survives a rotation and completes after the reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        detachActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * On a real detach, parked replies are answered with the current permission status instead of
     * being left without a reply.
     */
    override fun onDetachedFromActivity() {
        detachActivity()
        vpnPermissionResult?.success(hasVpnPermission())
        vpnPermissionResult = null
        notificationPermissionResult?.success(hasNotificationPermission())
        notificationPermissionResult = null
    }

    private fun detachActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Other request codes return false so that other listeners can handle them.
        if (requestCode != REQUEST_NOTIFICATIONS) return false
        val pending = notificationPermissionResult ?: return true
        notificationPermissionResult = null
        // Reports the actual permission state rather than reading grantResults.
        pending.success(hasNotificationPermission())
        return true
    }

    /**
     * The two request codes differ, which lets each result callback pick out its own request.
     */
    private companion object {
        const val TAG = "sing_box"
        const val REQUEST_VPN = 23297
        const val REQUEST_NOTIFICATIONS = 23298
    }
}
