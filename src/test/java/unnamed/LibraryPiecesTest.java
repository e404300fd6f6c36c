/*
 * Tests small pieces used around the app. A posted call hands its code and argument to a receiver,
 * and a frame callback runs its runnable. A window-layout tracker replays the last layout to late
 * listeners and fans new layouts out. A filter keeps only folds and hinges, and cipher names map
 * to algorithms. Shared-preference continuation frames re-enter their suspend function with
 * themselves.
 */
package unnamed;

import static org.junit.Assert.*;

import androidx.window.extensions.layout.WindowLayoutInfo;
import androidx.window.sidecar.SidecarDisplayFeature;
import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;
import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.Continuation;
import org.junit.Test;

public class LibraryPiecesTest {
    @Test
    public void postedCallAndFrameCallbackRunTheirTargets() {
        List<Object> calls = new ArrayList<>();
        // PostedCall keeps 3 and "x" until run(), then the dispatcher passes both to the receiver,
        // which records "3 x"; the cast fixes which interface the lambda implements.
        new PostedCall(new CallDispatcher((CallReceiver) (code, arg) -> calls.add(code + " " + arg)), 3, "x").run();
        // The frame time is not checked; only the runnable's effect is.
        new RunnableFrameCallback(() -> calls.add("frame")).doFrame(1L);
        assertEquals(List.of("3 x", "frame"), calls);
    }

    @Test
    public void windowTrackerReplaysTheLastLayoutAndFansNewOnesOut() {
        WindowLayoutTracker tracker = new WindowLayoutTracker(null);
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        tracker.addListener(first::add);
        tracker.accept(new WindowLayoutInfo(List.of("fold")));
        // A listener added after a layout gets the last one at once, so second starts with the
        // fold layout that first already holds.
        tracker.addListener(second::add);
        assertEquals(List.of("fold"), ((WindowLayoutData) second.get(0)).displayFeatures);
        assertEquals(first, second);
        // A later layout, even one with no features, reaches both listeners, so each ends with two
        // entries in the same order.
        tracker.accept(new WindowLayoutInfo(List.of()));
        assertEquals(2, first.size());
        assertEquals(first, second);
    }

    @Test
    public void foldingFilterKeepsFoldsAndHinges() {
        SidecarDisplayFeature feature = new SidecarDisplayFeature();
        // Types 0 to 3 are tried; only 1 and 2 pass, so 0 and 3 check rejection on both sides of
        // the kept range.
        for (int type = 0; type <= 3; type++) {
            feature.setType(type);
            assertEquals(type == 1 || type == 2, FoldingFeatureFilter.INSTANCE.invoke(feature));
        }
    }

    @Test
    public void cipherNamesMapToTheirAlgorithms() {
        assertSame(CipherAlgorithm.AES_GCM_NoPadding, CipherAlgorithm.fromName("AES_GCM_NoPadding_BIOMETRIC"));
        // The PKCS1 padding name maps to the OAEP algorithm, not to an algorithm of its own.
        assertSame(CipherAlgorithm.RSA_ECB_OAEPwithSHA_256andMGF1Padding, CipherAlgorithm.fromName("RSA_ECB_PKCS1Padding"));
        assertSame(CipherAlgorithm.AES_GCM_NoPadding, CipherAlgorithm.fromName("AES_GCM_NoPadding"));
        // An unknown name throws instead of giving null.
        assertThrows(IllegalArgumentException.class, () -> CipherAlgorithm.fromName("DES"));
    }

    @Test
    public void eachContinuationFrameReentersItsFunction() {
        List<Object> frames = new ArrayList<>();
        // Each overridden method records the continuation it is handed, so the test can see which
        // frame re-entered it.
        SetDoubleContinuation setDouble = new SetDoubleContinuation(new SharedPreferencesApiRegistrar(null) {
            @Override
            public Object setDouble(String key, double value, Continuation continuation) {
                frames.add(continuation);
                return "double";
            }
        }, null);
        SharedPreferencesAsyncApiRegistrar async = new SharedPreferencesAsyncApiRegistrar(null) {
            @Override
            public Object setEncodedStringList(String key, String value, Object options, Continuation continuation) {
                frames.add(continuation);
                return "list";
            }

            @Override
            public Object getBool(String key, Object options, Continuation continuation) {
                frames.add(continuation);
                return true;
            }
        };
        SetStringListContinuation setList = new SetStringListContinuation(async, null);
        SharedPrefsBoolContinuation getBool = new SharedPrefsBoolContinuation(async, null);
        // invokeSuspend stores its argument in the frame and calls the function again with the
        // frame itself; the function's return value comes straight back.
        assertEquals("double", setDouble.invokeSuspend("a"));
        assertEquals("list", setList.invokeSuspend("b"));
        assertEquals(true, getBool.invokeSuspend("c"));
        // Each function was re-entered with its own frame, in call order, not with a fresh
        // continuation.
        assertEquals(List.of(setDouble, setList, getBool), frames);
        assertEquals(List.of("a", "b", "c"), List.of(setDouble.result, setList.result, getBool.value));
        // After invokeSuspend each frame's state field, named label, resultState or state, is
        // negative.
        assertTrue(setDouble.label < 0 && setList.resultState < 0 && getBool.state < 0);
    }
}
