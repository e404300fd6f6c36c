/*
 * Checks CommandSession's callbacks. Each session records its connects and mode changes in calls,
 * and the tests compare what arrived. A real CommandServer is used where a connection is needed.
 */
package com.lantatra.sing_box.core;

import static org.junit.Assert.*;

import com.lantatra.sing_box.service.SingBoxVpnService;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ConnectionState;
import unnamed.EventFlow;
import unnamed.VpnState;
import unnamed.VpnStateHolder;

/** The session's rules: callbacks of a replaced client are dropped; a restart reconnects when asked. */
@RunWith(RobolectricTestRunner.class)
public class CommandSessionTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the sessions' other coroutines.
     */
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null));
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Each connect is recorded with the session's flag, such as "true connected", so the two
     * sessions' entries can be told apart.
     */
    private CommandSession session(boolean autoReconnect) {
        return new CommandSession(Libbox.CommandGroup, autoReconnect) {
            @Override
            public void onConnected() {
                calls.add(autoReconnect + " connected");
            }

            @Override
            public void onModeChanged(String mode) {
                calls.add(mode);
            }
        };
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about 5 s, then asserts, so a timeout fails with
     * the condition still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void reset() {
        // Tests set current directly, so this resets it to Stopped at generation 0 for the next
        // test.
        VpnStateHolder.current = new VpnState();
    }

    @Test
    public void callbacksOfAStaleClientAreDropped() {
        CommandSession session = session(true);
        session.start(scope);
        new CommandSessionHandler(session, 0, new EventFlow()).updateClashMode("current");
        new CommandSessionHandler(session, 1, new EventFlow()).updateClashMode("newer");
        session.stop();
        new CommandSessionHandler(session, 0, new EventFlow()).updateClashMode("stopped");
        // Only client 0's report before stop may pass. Client 1's report and any report after stop
        // are dropped.
        assertEquals(List.of("current"), calls);
    }

    @Test
    public void aRestartedServiceReconnectsOnlyAutoReconnectSessions() throws Exception {
        SingBoxVpnService service = SingBoxVpnService.getInstance();
        // Closes any command server left by an earlier service instance before this test starts
        // its own.
        if (service != null && service.getCommandServer() != null) service.getCommandServer().close();
        CommandServer server = new CommandServer(null);
        server.start();
        try {
            server.startOrReloadService("{}");
            // Assigned directly, so no listener hears it. The state is Started at generation 1
            // before either session starts.
            VpnStateHolder.current = new VpnState(ConnectionState.Started, null, 1L, 1L);
            CommandSession auto = session(true), manual = session(false);
            auto.start(scope);
            manual.start(scope);
            await(() -> calls.size() == 2);
            // Generation 2 marks a restart. Only the auto-reconnect session should connect again,
            // which makes three calls.
            VpnStateHolder.current = new VpnState(ConnectionState.Started, null, 2L, 2L);
            await(() -> calls.size() == 3);
            // Gives the manual session time to reconnect if it would, so that a wrong fourth call
            // would show up.
            Thread.sleep(1500);
            auto.stop();
            manual.stop();
            // Sorting fixes the order between sessions, since "false connected" sorts before "true
            // connected".
            assertEquals(List.of("false connected", "true connected", "true connected"), calls.stream().sorted().toList());
        } finally {
            server.close();
        }
    }
}
