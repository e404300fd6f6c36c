package unnamed;

import io.nekohasekai.libbox.NetworkQualityTest;
import io.nekohasekai.libbox.NetworkQualityTestSession;
import io.nekohasekai.libbox.STUNTest;
import io.nekohasekai.libbox.STUNTestSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * One deferred call chosen by kind: 8 cancels a test the core runs, 9 a test the app runs.
 */
public final class ResultHolder implements Function0<Object> {
    public final int kind;
    public final Object payload;

    public ResultHolder(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 8:
                if (payload instanceof STUNTestSession) {
                    ((STUNTestSession) payload).cancel();
                } else {
                    ((NetworkQualityTestSession) payload).cancel();
                }
                break;
            default:
                if (payload instanceof STUNTest) {
                    ((STUNTest) payload).cancel();
                } else {
                    ((NetworkQualityTest) payload).cancel();
                }
        }
        return Unit.INSTANCE;
    }
}
