package unnamed;

import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.MapsKt;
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
            items.add(MapsKt.mapOf(new Pair[]{
                    new Pair("tag", item.getTag()),
                    new Pair("type", item.getType()),
                    new Pair("urlTestTime", item.getURLTestTime()),
                    new Pair("urlTestDelay", item.getURLTestDelay())
            }));
        }
        return items;
    }
}
