package unnamed;

import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.TypeIntrinsics;

public final class Conversions {
    private Conversions() {
    }

    /** Throws ClassCastException unless function is a function of arity parameters. */
    public static void checkArity(int arity, Object function) {
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, arity);
    }

    /** The outbounds as maps, with their last URL test. */
    public static List<Object> toList(OutboundGroupItemIterator iterator) {
        List<Object> items = new ArrayList<>();
        while (iterator.hasNext()) {
            OutboundGroupItem item = iterator.next();
            items.add(MapUtils.mapOf(new PluginOutbound[]{
                    new PluginOutbound("tag", item.getTag()),
                    new PluginOutbound("type", item.getType()),
                    new PluginOutbound("urlTestTime", item.getURLTestTime()),
                    new PluginOutbound("urlTestDelay", item.getURLTestDelay())
            }));
        }
        return items;
    }
}
