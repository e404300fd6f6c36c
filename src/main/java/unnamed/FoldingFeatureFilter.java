/*
 * Predicate over sidecar display features, used as a Kotlin one-argument function through the
 * shared INSTANCE.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class FoldingFeatureFilter extends Lambda implements Function1 {
    public static final FoldingFeatureFilter INSTANCE = new FoldingFeatureFilter(1);

    public final Boolean isFoldOrHinge(SidecarDisplayFeature sidecarDisplayFeature) {
        sidecarDisplayFeature.getClass();
        // Returns true only for feature type 1 or 2, so every other type is filtered out. A null
        // feature throws at the getClass call.
        return Boolean.valueOf(sidecarDisplayFeature.getType() == 1 || sidecarDisplayFeature.getType() == 2);
    }

    @Override
    public final Object invoke(Object obj) {
        return isFoldOrHinge((SidecarDisplayFeature) obj);
    }

    public FoldingFeatureFilter(int arity) {
        super(arity);
    }
}
