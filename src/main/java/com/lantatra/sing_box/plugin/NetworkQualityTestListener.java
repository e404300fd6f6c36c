/*
 * Carries a libbox network quality test's callbacks to a NetworkQualityHandler: progress and
 * result reports become maps with a type of progress or result and are pushed onto the owner's
 * eventQueue, while error text goes to sendError. Only a result also posts SinkEvent(2, queue)
 * after its push; progress pushes are not followed by a post of their own. A null result takes the
 * error path instead of producing a map.
 */
package com.lantatra.sing_box.plugin;

import io.nekohasekai.libbox.NetworkQualityProgress;
import io.nekohasekai.libbox.NetworkQualityResult;
import io.nekohasekai.libbox.NetworkQualityTestHandler;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import unnamed.EventBuffer;
import unnamed.NetworkQualityHandler;
import unnamed.SinkEvent;
import unnamed.StreamHandlerBase;

/**
 * Turns libbox network quality callbacks into map events on the owner's event queue, tagged by
 * "type".
 */
public final class NetworkQualityTestListener implements NetworkQualityTestHandler {
   /**
    * The handler whose eventQueue receives the maps and whose sendError receives failures;
    * onResult reads the same object as a StreamHandlerBase.
    */
   final NetworkQualityHandler owner;

   public NetworkQualityTestListener(NetworkQualityHandler handler) {
      super();
      this.owner = handler;
   }

   /**
    * The message goes to the owner unchanged, including null, and no flush action is queued here.
    */
   @Override
   public void onError(String message) {
      this.owner.sendError(message);
   }

   @Override
   public void onProgress(NetworkQualityProgress progress) {
      // A null progress report is dropped without any event or error.
      if (progress != null) {
         EventBuffer queue = this.owner.eventQueue;
         // Every measurement is read into a local and placed in the map as it comes from libbox,
         // with no unit conversion or rounding here.
         Integer phase = progress.getPhase();
         Long downloadCapacity = progress.getDownloadCapacity();
         Long uploadCapacity = progress.getUploadCapacity();
         Integer downloadRpm = progress.getDownloadRPM();
         Integer uploadRpm = progress.getUploadRPM();
         Integer idleLatencyMs = progress.getIdleLatencyMs();
         Long elapsedMs = progress.getElapsedMs();
         Integer downloadCapacityAccuracy = progress.getDownloadCapacityAccuracy();
         Integer uploadCapacityAccuracy = progress.getUploadCapacityAccuracy();
         Integer downloadRpmAccuracy = progress.getDownloadRPMAccuracy();
         Integer uploadRpmAccuracy = progress.getUploadRPMAccuracy();
         // Progress events carry phase and elapsedMs, which result events do not.
         queue.push(
         	MapsKt.mapOf(new Pair[] {
         		new Pair("type", "progress"), 
         		new Pair("phase", phase), 
         		new Pair("downloadCapacity", downloadCapacity), 
         		new Pair("uploadCapacity", uploadCapacity), 
         		new Pair("downloadRPM", downloadRpm), 
         		new Pair("uploadRPM", uploadRpm), 
         		new Pair("idleLatencyMs", idleLatencyMs), 
         		new Pair("elapsedMs", elapsedMs), 
         		new Pair("downloadCapacityAccuracy", downloadCapacityAccuracy), 
         		new Pair("uploadCapacityAccuracy", uploadCapacityAccuracy), 
         		new Pair("downloadRPMAccuracy", downloadRpmAccuracy), 
         		new Pair("uploadRPMAccuracy", uploadRpmAccuracy)
         		}));
      }
   }

   @Override
   public void onResult(NetworkQualityResult result) {
      // The owner is read as a StreamHandlerBase here, the type through which eventQueue and
      // sendError are reached on this path.
      StreamHandlerBase handler = this.owner;
      // A null result is reported as the error "no result" instead of an event, and no flush is
      // queued.
      if (result != null) {
         Long downloadCapacity = result.getDownloadCapacity();
         Long uploadCapacity = result.getUploadCapacity();
         Integer downloadRpm = result.getDownloadRPM();
         Integer uploadRpm = result.getUploadRPM();
         Integer idleLatencyMs = result.getIdleLatencyMs();
         Integer downloadCapacityAccuracy = result.getDownloadCapacityAccuracy();
         Integer uploadCapacityAccuracy = result.getUploadCapacityAccuracy();
         Integer downloadRpmAccuracy = result.getDownloadRPMAccuracy();
         Integer uploadRpmAccuracy = result.getUploadRPMAccuracy();
         Map event = 
         	MapsKt.mapOf(new Pair[] {
         	new Pair("type", "result"),
         	new Pair("downloadCapacity", downloadCapacity), 
         	new Pair("uploadCapacity", uploadCapacity),
         	new Pair("downloadRPM", downloadRpm), new Pair("uploadRPM", uploadRpm), new Pair("idleLatencyMs", idleLatencyMs), new Pair("downloadCapacityAccuracy", downloadCapacityAccuracy), new Pair("uploadCapacityAccuracy", uploadCapacityAccuracy), new Pair("downloadRPMAccuracy", downloadRpmAccuracy), new Pair("uploadRPMAccuracy", uploadRpmAccuracy)});
         EventBuffer queue = handler.eventQueue;
         // The result is pushed before the flush action is queued, so the flush comes after it.
         queue.push(event);
         // The SinkEvent is built with the literal 2 and the same queue the event was just pushed
         // to.
         queue.post(new SinkEvent(2, queue));
         return;
      }
      // This literal is the only error text the listener makes itself; every other error message
      // comes from libbox through onError.
      handler.sendError("no result");
   }
}
