/*
 * A sing-box command session whose type field selects its role. Type 0 subscribes to outbound
 * groups and type 1 to outbounds, each reporting to a PendingCall. The third constructor
 * subscribes to status with a caller-given type. Each callback acts only for its matching type:
 * groups and group items are converted and pushed into the call's buffer, type 2 updates the VPN
 * service notification with the current transfer rates, and type 3 pushes a map of status
 * counters. The cast applied to payload depends on type, so type and payload must match.
 */
package unnamed;

import android.util.Log;

import com.lantatra.sing_box.service.SingBoxVpnService;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

public final class SingBoxListener extends com.lantatra.sing_box.core.CommandSession {
    public final int type;
    public final Object payload;

    public SingBoxListener(PendingCall call) {
        super(Libbox.CommandGroup, true);
        type = 0;
        payload = call;
    }
    /**
     * The byte argument only tells this overload apart from the first one; its value is not used.
     */
    public SingBoxListener(PendingCall call, byte b) {
        super(Libbox.CommandOutbounds, true);
        type = 1;
        payload = call;
    }
    public SingBoxListener(int type, Object payload) {
        super(Libbox.CommandStatus, false);
        this.type = type;
        this.payload = payload;
    }
    @Override public void onOutboundGroups(OutboundGroupIterator iterator) {
        switch (type) {
            case 0:
                EventBuffer buffer = ((PendingCall) payload).buffer;
                ArrayList outboundGroups = new ArrayList();
                while (iterator.hasNext()) {
                    OutboundGroup group = iterator.next();
                    // Null groups are skipped, so the list can be shorter than the iterator's
                    // count.
                    if (group == null) continue;
                    // The keys listed here are the field names the buffer's consumer sees for each
                    // group.
                    Pair[] pairs = {
                            new Pair("tag", group.getTag()),
                            new Pair("type", group.getType()),
                            new Pair("selectable", group.getSelectable()),
                            new Pair("selected", group.getSelected()),
                            new Pair("isExpand", group.getIsExpand()),
                            new Pair("items", Conversions.toList(group.getItems()))
                    };
                    // mapOf keeps the pairs in insertion order.
                    outboundGroups.add(MapsKt.mapOf(pairs));
                }
                // One push per callback carries the whole list, which is empty when the iterator
                // yields no groups.
                buffer.push(outboundGroups);
            // Case 0 falls through to default, which only returns.
            default: return;
        }
    }
    @Override public void onGroupItems(OutboundGroupItemIterator iterator) {
        switch (type) {
            // Converts all remaining items in a single push; other types ignore this callback.
            case 1: ((PendingCall) payload).buffer.push(Conversions.toList(iterator));
            default: return;
        }
    }

    @Override public void onStatus(StatusMessage message) {
        switch (type) {
            case 2:
                // Once the notification is closed, status updates are dropped.
                if (((ServiceNotification) payload).closed) return;
                // The rate line is built from Libbox.formatBytes output, giving text like ↑ X/s  ↓
                // Y/s, and is appended to the profile name after a dot separator.
                String rateText = "↑ " + Libbox.formatBytes(message.getUplink()) + "/s  ↓ " + Libbox.formatBytes(message.getDownlink()) + "/s";
                String finalText = ((ServiceNotification) payload).profile.name + " · " + rateText;
                ServiceNotification status = (ServiceNotification) payload;
                Object result;
                // Any failure while building or posting is caught into a Result value, so
                // notification errors are only logged and never reach the status stream.
                try {
                    NotificationPoster manager = status.manager;
                    NotificationBuilder builder = status.createBuilder();
                    // The text is passed through limitLength before it is set on the builder.
                    builder.contentText = NotificationBuilder.limitLength(finalText);
                    // Posts with no tag under the service's fixed notification id, so each update
                    // targets the same notification.
                    manager.notify(null, SingBoxVpnService.NOTIFICATION_ID, builder.build());
                    result = ResultUtils.constructor_impl(Unit.INSTANCE);
                } catch (Throwable e) {
                    result = ResultUtils.createFailure(e);
                }
                Throwable throwable = ResultUtils.exceptionOrNull_impl(result);
                if (throwable != null) {
                    // Failures are logged at verbose level with the exception message only.
                    Log.v("sing_box", "update notification: " + throwable.getMessage());
                }
                return;
            case 3:
                EventBuffer buffer = ((PendingCall) payload).buffer;
                // Reports raw counters unformatted, unlike the rates in the notification text.
                Pair[] pairs = {
                        new Pair("uplink", message.getUplink()),
                        new Pair("downlink", message.getDownlink()),
                        new Pair("uplinkTotal", message.getUplinkTotal()),
                        new Pair("downlinkTotal", message.getDownlinkTotal()),
                        new Pair("connectionsIn", message.getConnectionsIn()),
                        new Pair("connectionsOut", message.getConnectionsOut()),
                        new Pair("memory", message.getMemory()),
                        new Pair("goroutines", message.getGoroutines()),
                        new Pair("trafficAvailable", message.getTrafficAvailable())
                };
                // One map is pushed per status message; this case also falls through to a plain
                // return.
                buffer.push(MapsKt.mapOf(pairs));
            default: return;
        }
    }
}
