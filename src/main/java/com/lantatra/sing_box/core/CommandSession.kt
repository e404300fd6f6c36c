/*
 * Runs one libbox command client per session on a background loop that follows VpnStateHolder.
 * start registers a state listener and launches run on the IO dispatcher. run waits while the
 * service is not ready or is stopped, then builds a client under the lock, connects, and polls
 * until the session ends. job, client and sessionId are shared with stop and isCurrent and are
 * guarded by lock. Bumping sessionId makes an older session stale. stop unregisters the listener
 * and cancels the loop, and subclasses get their results through the open hooks.
 */
package com.lantatra.sing_box.core

import android.util.Log
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.ConnectionState
import unnamed.EventFlow
import unnamed.VpnState
import unnamed.VpnStateHolder

// Keeps a sing-box CommandClient connected while the service is running. A new
// client is created for every connection and each one gets a new session id.
internal abstract class CommandSession(
    @JvmField val command: Int,
    protected val autoReconnect: Boolean,
) {
    private val lock = Any()
    private var job: Job? = null
    private var client: CommandClient? = null
    /**
     * Incremented when a client is created, when a current session ends and on stop, so an old id
     * never matches again.
     */
    private var sessionId = 0L

    /**
     * Shared wake-up channel; every wait on it is capped at one second, so a missed signal only
     * delays the next recheck.
     */
    @JvmField protected val events = EventFlow()

    // Wakes the session loop when the service state changes.
    private val listener: (VpnState) -> Unit = { events.trySend(Unit) }

    open fun onMessage(message: String) = Unit
    open fun onConnected() = Unit
    open fun onDisconnected() = Unit
    open fun onConnectionEvents(events: ConnectionEvents?) = Unit
    open fun onModeChanged(mode: String) = Unit
    open fun onReconnect() = Unit
    open fun onOutboundGroups(groups: OutboundGroupIterator?) = Unit
    open fun onModes(modes: List<String>?, current: String?) = Unit
    open fun onLogs(logs: LogIterator?) = Unit
    open fun onGroupItems(groups: OutboundGroupItemIterator?) = Unit
    open fun onStatus(status: StatusMessage?) = Unit
    open fun clearLogs() = Unit
    open fun setDefaultLogLevel(level: Int) = Unit

    /**
     * Example: after stop nulls job and bumps the id, a handler still holding session 3 gets false
     * even though no new session exists.
     */
    fun isCurrent(session: Long): Boolean =
        synchronized(lock) { sessionId == session && job != null }

    fun start(scope: CoroutineScope) {
        synchronized(lock) {
            if (job == null) {
                VpnStateHolder.listeners.add(listener)
                job = scope.launch(Dispatchers.IO) { run() }
            }
        }
    }

    private suspend fun run() {
        while (true) {
            if (!currentCoroutineContext().isActive) return
            if (!VpnStateHolder.isReady() || VpnStateHolder.current.state == ConnectionState.Stopped) {
                // Idle until the service state changes, rechecking every second.
                withTimeoutOrNull(1_000L) { events.receive() }
                continue
            }
            val signals = EventFlow()
            val session: Long
            val newClient: CommandClient
            synchronized(lock) {
                // Checked again under the lock so that a stop arriving between iterations ends the
                // loop before another client is created.
                if (job == null) return
                session = ++sessionId
                val options = CommandClientOptions()
                options.addCommand(command)
                options.setStatusInterval(1_000_000_000L)
                // The handler gets this session's id and its own signals channel, so it can end
                // only this session.
                newClient = Libbox.newCommandClient(CommandSessionHandler(this, session, signals), options)
                client = newClient
            }
            val connected = try {
                newClient.connect()
                true
            } catch (e: Exception) {
                Log.v("sing_box", "command $command: connect failed: ${e.message}")
                false
            }
            if (connected) {
                // Captured once after connecting; with autoReconnect, a different generation later
                // (the service restarted) ends the session.
                val generation = VpnStateHolder.current.generation
                // Stay connected until cancelled, replaced, stopped, restarted (when
                // autoReconnect is set) or signalled by the handler.
                do {
                    if (!currentCoroutineContext().isActive || !isCurrent(session)) break
                    val state = VpnStateHolder.current
                    if (state.state == ConnectionState.Stopped ||
                        (autoReconnect && state.generation != generation) ||
                        !signals.tryReceive().isFailure
                    ) break
                    withTimeoutOrNull(1_000L) { events.receive() }
                } while (signals.tryReceive().isFailure)
            }
            // If the id already moved on (stop or a newer session), the shared state belongs to
            // someone else and is left alone; otherwise the id is bumped and the client dropped.
            val stale = synchronized(lock) {
                val stale = session != sessionId
                if (!stale) {
                    sessionId += 1
                    client = null
                }
                stale
            }
            runCatching { newClient.disconnect() }
            // Only a session that connected and was not superseded reports a reconnect.
            if (!stale && connected) onReconnect()
            if (!currentCoroutineContext().isActive) return
            // Pause before the next attempt, so repeated connect failures retry at most about once
            // a second.
            delay(1_000L)
        }
    }

    fun stop() {
        // Everything is taken under the lock, and the elvis return skips the disconnect thread
        // when no client was set.
        val old = synchronized(lock) {
            VpnStateHolder.listeners.remove(listener)
            job?.cancel()
            job = null
            sessionId += 1
            client.also { client = null }
        } ?: return

        // Disconnect off the calling thread.
        Thread({ old.disconnect() }, "sing-box-disconnect").start()
    }
}
