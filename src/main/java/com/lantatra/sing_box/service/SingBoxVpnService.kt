/*
 * Runs the core inside an Android VpnService. onStartCommand shows a foreground notification and
 * makes a fresh session id, then startCore on an IO coroutine reads the last config, starts a
 * CommandServer with a PlatformInterfaceImpl and connects a standalone CommandClient, all under
 * the lifecycle mutex that reload also takes. Stopping goes through requestStop, which marks
 * Stopping, drops the client and hands the server to ServiceStopper; stopService then ends only
 * the run whose session id is still current.
 */
package com.lantatra.sing_box.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import unnamed.ConnectionState
import unnamed.DefaultNetworkHolder
import unnamed.NotificationSetup
import unnamed.NullSafeStrings
import unnamed.OptionsStore
import unnamed.ServiceNotification
import unnamed.ServiceStateHandler
import unnamed.ServiceStopper
import unnamed.SimpleStreamHandler
import unnamed.VpnStateHolder
import unnamed.drawableResource
import unnamed.ensureLibboxSetup
import unnamed.errorMessage

/**
 * The VPN service: runs the last config in the core's command server, keeps the foreground
 * notification and publishes its state through VpnStateHolder.
 */
class SingBoxVpnService : VpnService() {
    /**
     * Built on first use, after the service Context exists, because it is constructed from this.
     */
    val settings by lazy { OptionsStore(this) }
    /**
     * Serializes core start and reload, so a reload cannot run against a half-built server.
     */
    val lifecycle = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the IO dispatcher runs the
     * blocking core calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var notification: ServiceNotification

    /**
     * Volatile because these are written on the IO scope and read from other threads, such as the
     * main thread in onStartCommand.
     */
    @Volatile var commandServer: CommandServer? = null
    @Volatile var commandClient: CommandClient? = null
    @Volatile var startInProgress = false
    /**
     * Identifies the current run: a stopper carrying an earlier run's id, arriving after a new run
     * has begun, sees a different id in stopService and returns.
     */
    private var sessionId = ""
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        // instance gives code outside the service a way to reach the running one; onDestroy clears
        // it.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            requestStop(userInitiated = true)
            return START_NOT_STICKY
        }
        // A start intent that comes while a start is underway or a server exists is ignored, so
        // repeated intents cannot create a second server.
        if (startInProgress || commandServer != null) return START_NOT_STICKY
        startInProgress = true
        // The local copy is what startCore and any stopper for this run carry, even if sessionId
        // later changes.
        val session = UUID.randomUUID().toString().also { sessionId = it }
        val options = settings.notificationOptions()
        NotificationSetup.apply(this, options)
        notification = ServiceNotification(this, options, scope)
        // The service enters the foreground before the core starts, as Android requires soon after
        // startForegroundService.
        startForeground(NOTIFICATION_ID, notification.createBuilder().build())
        scope.launch { startCore(session) }
        return START_NOT_STICKY
    }

    private suspend fun startCore(session: String) {
        // A stop asked for while the service was coming up ends it before the core starts.
        if (pendingStop) {
            pendingStop = false
            startInProgress = false
            withContext(Dispatchers.Main) { stopService(session) }
            return
        }
        // Only a Stopped state moves to Starting; any other state is left as it is.
        VpnStateHolder.update { if (it.state == ConnectionState.Stopped) it.copy(state = ConnectionState.Starting, message = null) else it }
        try {
            lifecycle.withLock {
                // error() throws IllegalStateException, which the catch below turns into a Stopped
                // state carrying its message.
                val config = NullSafeStrings.readLastConfig(this) ?: error("android: no config to start")
                ensureLibboxSetup(this)
                DefaultNetworkHolder.start(this)
                val server = CommandServer(PlatformInterfaceImpl(this))
                // commandServer is set before start(), so when start() or the load fails, the
                // catch below still hands this server to ServiceStopper.
                commandServer = server
                server.start()
                server.startOrReloadService(config)
                // The client connects only after the server has accepted the config.
                commandClient = Libbox.newStandaloneCommandClient().also { it.connect() }
            }
        } catch (e: Exception) {
            // Only Exceptions are caught; for any failed step the state becomes Stopped and
            // ServiceStopper runs with userInitiated false.
            Log.w(TAG, "start", e)
            VpnStateHolder.update { it.copy(state = ConnectionState.Stopped, message = e.errorMessage(), startedAt = 0L) }
            ServiceStopper(false, this, commandServer, session)()
            return
        }
        // wasRunning is set only after every start step has succeeded.
        settings.preferences.edit().putBoolean("wasRunning", true).apply()
        withContext(Dispatchers.Main) {
            // Both handlers run on the main thread, first with code 0 and then with code 1.
            ServiceStateHandler(0, this@SingBoxVpnService).run()
            ServiceStateHandler(1, this@SingBoxVpnService).run()
        }
    }

    /** Runs the last config again in the running core. */
    suspend fun reload() = withContext(Dispatchers.IO) {
        lifecycle.withLock {
            // A reload needs a running server; without one it throws the not-running error instead
            // of starting a new core.
            val server = commandServer ?: throw unnamed.PluginException.notRunning()
            server.startOrReloadService(NullSafeStrings.readLastConfig(this@SingBoxVpnService) ?: error("android: no config to reload"))
        }
    }

    /** Stops the service; [userInitiated] also forgets that it was running, for the boot receiver. */
    fun requestStop(userInitiated: Boolean = false, force: Boolean = false) {
        val state = VpnStateHolder.current.state
        // Without force, a stop while already Stopping or Stopped returns at once; onRevoke passes
        // force so a revoked VPN always goes through the stop path.
        if (!force && (state == ConnectionState.Stopping || state == ConnectionState.Stopped)) return
        VpnStateHolder.update { it.copy(state = ConnectionState.Stopping) }
        // The session is captured now, so the stopper launched below targets this run even if
        // sessionId changes before it runs.
        val session = sessionId
        // A failing disconnect is swallowed by runCatching, and the client reference is dropped
        // either way.
        commandClient?.let { client -> runCatching { client.disconnect() } }
        commandClient = null
        scope.launch { ServiceStopper(userInitiated, this@SingBoxVpnService, commandServer, session)() }
    }

    fun closeTun() {
        // A close failure is ignored so that the field is still cleared.
        tun?.let { runCatching { it.close() } }
        tun = null
    }

    /** Ends the run [session]; a stop of an older run does nothing. */
    fun stopService(session: String) {
        if (session != sessionId) return
        if (::notification.isInitialized) notification.close()
        // STOP_FOREGROUND_REMOVE exists from API 24; older versions use the boolean form, which
        // also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
        stopSelf()
        VpnStateHolder.update { it.copy(state = ConnectionState.Stopped, startedAt = 0L) }
    }

    /** The core pauses while the device is idle, and wakes after it. */
    fun updateIdleMode() {
        // A missing PowerManager counts as not idle, so the core is woken.
        val idle = getSystemService(PowerManager::class.java)?.isDeviceIdleMode == true
        commandServer?.let { if (idle) it.pause() else it.wake() }
    }

    internal fun openTun(options: TunOptions): Int {
        // prepare returns a non-null Intent while the user has not granted VPN permission, so the
        // tunnel is refused rather than requested here.
        if (prepare(this) != null) error("android: missing VPN permission")
        // The session name falls back to the application label when the options give none.
        val builder = Builder().setSession(settings.notificationOptions().sessionName ?: unnamed.applicationLabel(this))
            .setMtu(options.mtu)
        options.address.forEachPrefix { address, prefix -> builder.addAddress(address, prefix) }
        // DNS and routes are added only with autoRoute; without it, only the MTU and addresses are
        // set.
        if (options.autoRoute) {
            builder.addDnsServer(InetAddress.getByName(options.dnsServerAddress))
            options.routeAddress.forEachPrefix { address, prefix -> builder.addRoute(address, prefix) }
        }
        // establish returns null when the interface cannot be made, and the previous tunnel is
        // closed only after the new one exists, so a failure leaves the old descriptor in place.
        val descriptor = builder.establish() ?: error("android: the VPN interface could not be established")
        closeTun()
        tun = descriptor
        // The raw fd is returned while tun keeps its ParcelFileDescriptor open until closeTun.
        return descriptor.fd
    }

    internal fun showCoreNotification(notification: Notification) {
        val manager = getSystemService(NotificationManager::class.java)!!
        val channel = "sing_box_core"
        // Notification channels exist from API 26; creating one again with the same id updates it
        // instead of failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(android.app.NotificationChannel(channel, notification.typeName, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) android.app.Notification.Builder(this, channel) else @Suppress("DEPRECATION") android.app.Notification.Builder(this)
        // The identifier and typeID together key the notification, the same pair that
        // cancelCoreNotification passes to cancel it.
        manager.notify(
            notification.identifier,
            notification.typeID,
            builder.setContentTitle(notification.title)
                .setSubText(notification.subtitle)
                .setContentText(notification.body)
                .setSmallIcon(drawableResource(this, settings.notificationOptions().icon))
                .build(),
        )
        // The same fields also go to SimpleStreamHandler as a map, keyed by the names the core
        // uses.
        SimpleStreamHandler.notify(
            mapOf(
                "identifier" to notification.identifier,
                "typeName" to notification.typeName,
                "typeId" to notification.typeID,
                "title" to notification.title,
                "subtitle" to notification.subtitle,
                "body" to notification.body,
            ),
        )
    }

    internal fun cancelCoreNotification(identifier: String, typeID: Int) {
        getSystemService(NotificationManager::class.java)!!.cancel(identifier, typeID)
    }

    /**
     * A revoked VPN forces a stop even if the state already reads Stopping.
     */
    override fun onRevoke() = requestStop(force = true)

    override fun onDestroy() {
        instance = null
        // Sets Stopped when the service is destroyed without having gone through stopService.
        if (VpnStateHolder.current.state != ConnectionState.Stopped) {
            VpnStateHolder.update { it.copy(state = ConnectionState.Stopped, startedAt = 0L) }
        }
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "com.lantatra.sing_box.STOP"
        private const val TAG = "sing_box"
        internal const val NOTIFICATION_ID = 23308

        @Volatile @JvmStatic var instance: SingBoxVpnService? = null
        /**
         * Read and cleared by startCore, which ends the service instead of starting the core while
         * it is set.
         */
        @Volatile @JvmStatic var pendingStop = false

        /** Starts the service in the foreground. */
        @JvmStatic fun start(context: Context) {
            val intent = Intent(context, SingBoxVpnService::class.java)
            // From API 26, startForegroundService expects the service to call startForeground,
            // which onStartCommand does before launching the core.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }
    }
}

/** Each "address/prefix" of the core's list. */
private inline fun StringIterator.forEachPrefix(block: (InetAddress, Int) -> Unit) {
    // Each entry is split on the slash: an entry such as host/24 gives InetAddress.getByName(host)
    // and prefix 24, and an entry without a slash has no it[1] and throws.
    while (hasNext()) next().split('/').let { block(InetAddress.getByName(it[0]), it[1].toInt()) }
}
