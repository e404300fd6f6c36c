/*
 * Receives libbox command client callbacks and hands each to its CommandSession, turning the mode
 * iterator into a list and null mode strings into empty ones. Each handler carries the epoch it
 * was built for, and every callback first asks session.isCurrent(epoch), so after the session
 * moves to a newer epoch an old handler's callbacks do nothing. The work for a callback runs
 * inside a try whose outcome is recorded through ResultUtils; when exceptionOrNull_impl gives a
 * throwable, it is logged at warning level with the session's command and not passed back to
 * libbox. Only disconnected skips that wrapping, and it emits on two flows in turn.
 */
package com.lantatra.sing_box.core;

import android.util.Log;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import unnamed.EventFlow;
import unnamed.IteratorUtils;
import unnamed.ResultUtils;

/**
 * Forwards libbox command client callbacks to the owning session. Callbacks that arrive for a
 * stale epoch are ignored; failures while handling a callback are logged.
 */
final class CommandSessionHandler implements CommandClientHandler {
   /**
    * The session every callback reports to; it also supplies isCurrent, the command name used in
    * log lines, and the events flow.
    */
   final CommandSession session;
   /**
    * This is the epoch the handler was created for. Every callback compares it with the session's,
    * so a handler for a replaced client cannot change session state.
    */
   private final long epoch;
   /**
    * Passed in by the creator and emitted only from disconnected, ahead of the session's own
    * events flow.
    */
   private final EventFlow disconnected;
   /**
    * All three values are final, so a handler is tied to one session and one epoch for its whole
    * life; a new epoch needs a new handler.
    */
   public CommandSessionHandler(CommandSession owner, long epoch, EventFlow disconnected) {
      super();
      this.session = owner;
      this.epoch = epoch;
      this.disconnected = disconnected;
   }

   /**
    * Runs the action only while this handler's epoch is current. Any throwable is caught and
    * logged with the command name, and is never rethrown to the libbox caller.
    */
   private final void ifActive(Function0 action) {
      if (this.session.isCurrent(this.epoch)) {
         Object result;
         try {
            // action.invoke() runs before constructor_impl, so a throw skips straight to
            // createFailure and the throwable comes back from exceptionOrNull_impl below.
            result = ResultUtils.constructor_impl(action.invoke());
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         CommandSession owner = this.session;
         // A success result gives null here, so only a caught throwable reaches the log.
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + owner.command + " handler", error);
         }
      }
   }

   /**
    * The callbacks below share one pattern. They do nothing when stale; otherwise they catch and
    * log anything the session throws.
    */
   @Override
   public void clearLogs() {
      CommandSession owner = this.session;
      // The epoch is checked once, before the call; if the session moves on while
      // owner.clearLogs() runs, this call still finishes.
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            owner.clearLogs();
            // Unit.INSTANCE stands as the success value because the callbacks return nothing; only
            // the failure side is looked at afterwards.
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            // this.session is final, so it is the same object as owner; the command is read only
            // when there is something to log.
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void connected() {
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // onConnected runs on whichever thread libbox calls from; this handler adds no thread
            // switch.
            owner.onConnected();
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void disconnected(String disconnectedMessage) {
      // This callback has no catch, unlike the others, so an exception from either emit reaches
      // the caller. The handler's own disconnect flow is signalled before the session's event
      // flow.
      if (!this.session.isCurrent(this.epoch)) {
         // A stale handler returns without logging or emitting, so a replaced client's disconnect
         // cannot make the current session look disconnected.
         return;
      }
      Log.v("sing_box", "command " + this.session.command + ": disconnected: " + disconnectedMessage);
      this.disconnected.emit(Unit.INSTANCE);
      this.session.events.emit(Unit.INSTANCE);
   }

   @Override
   public void initializeClashMode(StringIterator modeList, String currentMode) {
      // For example, modes a and b with a null current mode reach onModes as the list [a, b] and
      // an empty string.
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // The iterator is turned into a list before the call. A null current mode is passed on
            // as an empty string.
            owner.onModes(IteratorUtils.toList(modeList), currentMode == null ? "" : currentMode);
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void setDefaultLogLevel(int level) {
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // The level goes to the session as the raw int from libbox, with no range check here.
            owner.setDefaultLogLevel(level);
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void updateClashMode(String newMode) {
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // A null mode becomes an empty string, as in initializeClashMode.
            owner.onModeChanged(newMode == null ? "" : newMode);
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void writeConnectionEvents(ConnectionEvents events) {
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // A null payload is skipped without a log entry and counts as handled.
            if (events != null) {
               owner.onConnectionEvents(events);
            }
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void writeGroups(OutboundGroupIterator groups) {
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // Null groups are skipped silently, as in writeConnectionEvents.
            if (groups != null) {
               // The iterator is handed on unread, unlike the mode list in initializeClashMode,
               // which is copied into a list first.
               owner.onOutboundGroups(groups);
            }
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void writeLogs(LogIterator messageList) {
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // A null message list is skipped silently.
            if (messageList != null) {
               // The log iterator is likewise handed on unread.
               owner.onLogs(messageList);
            }
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void writeOutbounds(OutboundGroupItemIterator items) {
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // Null items are skipped silently.
            if (items != null) {
               owner.onGroupItems(items);
            }
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }

   @Override
   public void writeStatus(StatusMessage status) {
      CommandSession owner = this.session;
      if (owner.isCurrent(this.epoch)) {
         Object result;
         try {
            // A null status is skipped silently.
            if (status != null) {
               owner.onStatus(status);
            }
            result = ResultUtils.constructor_impl(Unit.INSTANCE);
         } catch (Throwable e) {
            result = ResultUtils.createFailure(e);
         }
         Throwable error = ResultUtils.exceptionOrNull_impl(result);
         if (error != null) {
            Log.w("sing_box", "command " + this.session.command + " handler", error);
         }
      }
   }
}
