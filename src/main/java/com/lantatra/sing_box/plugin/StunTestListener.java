/*
 * Carries a libbox STUN test's callbacks to a StunTestHandler: progress and result become maps
 * tagged by type on the owner's eventQueue, and only a result posts SinkEvent(2, queue) after its
 * push. Errors from libbox go to sendError unchanged, and a null result is turned into an error.
 */
package com.lantatra.sing_box.plugin;

import io.nekohasekai.libbox.STUNTestHandler;
import io.nekohasekai.libbox.STUNTestProgress;
import io.nekohasekai.libbox.STUNTestResult;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import unnamed.EventBuffer;
import unnamed.SinkEvent;
import unnamed.StreamHandlerBase;
import unnamed.StunTestHandler;

/**
 * Turns libbox STUN test callbacks into map events on the owner's event queue, tagged by "type".
 */
public final class StunTestListener implements STUNTestHandler {
   /**
    * The handler that owns eventQueue and sendError; set once in the constructor and never
    * replaced.
    */
   final StunTestHandler owner;

   public StunTestListener(StunTestHandler handler) {
      super();
      this.owner = handler;
   }

   @Override
   public void onError(String message) {
      // The message, null included, is handed on as is, and no SinkEvent is posted on this path.
      this.owner.sendError(message);
   }

   @Override
   public void onProgress(STUNTestProgress progress) {
      // A null progress report is dropped without any event or error.
      if (progress != null) {
         EventBuffer queue = this.owner.eventQueue;
         Integer phase = progress.getPhase();
         // externalAddr is passed on as the string libbox reports, without parsing; natMapping and
         // natFiltering stay raw integers.
         String externalAddr = progress.getExternalAddr();
         Integer latencyMs = progress.getLatencyMs();
         Integer natMapping = progress.getNATMapping();
         Integer natFiltering = progress.getNATFiltering();
         // Progress events carry phase, and only result events carry natTypeSupported.
         queue.push(
         	MapsKt.mapOf(new Pair[] {
         		new Pair("type", "progress"), 
         		new Pair("phase", phase), 
         		new Pair("externalAddr", externalAddr), 
         		new Pair("latencyMs", latencyMs), 
         		new Pair("natMapping", natMapping), 
         		new Pair("natFiltering", natFiltering)
         		}));
      }
   }

   @Override
   public void onResult(STUNTestResult result) {
      StreamHandlerBase handler = this.owner;
      // A null result is sent as the error "no result", with no flush queued.
      if (result != null) {
         String externalAddr = result.getExternalAddr();
         Integer latencyMs = result.getLatencyMs();
         Integer natMapping = result.getNATMapping();
         Integer natFiltering = result.getNATFiltering();
         // natTypeSupported is read only on this path, and the result map has no phase key.
         Boolean natTypeSupported = result.getNATTypeSupported();
         Map event = 
         MapsKt.mapOf(new Pair[] {
         	new Pair("type", "result"), 
         	new Pair("externalAddr", externalAddr), 
         	new Pair("latencyMs", latencyMs), 
         	new Pair("natMapping", natMapping), 
         	new Pair("natFiltering", natFiltering),
         	new Pair("natTypeSupported", natTypeSupported)
         	});
         EventBuffer queue = handler.eventQueue;
         // The result is pushed before the flush action is queued, so the flush comes after it.
         queue.push(event);
         queue.post(new SinkEvent(2, queue));
         return;
      }
      handler.sendError("no result");
   }
}
