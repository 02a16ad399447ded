/*
 * Tests the patient join connector against the stub server. connector builds a
 * PatientJoinConnector whose handshake URL points at the stub, with silent logging and a factory
 * that refuses every type. Its handler counts down a latch each time a connector starts. Results
 * are read both from getResult and from the listener list, which collects every result the
 * connector reports. The stub server is started before each test and stopped after it.
 */
package com.gardafen.commclient.connectors.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.connector.JoinProcessFactory;
import app.event.ConnectorEvent;
import app.model.PatientJoinData;
import connector.Connector;
import connector.ConnectorHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import kotlinx.coroutines.Dispatchers;
import logging.Logger;
import model.CommClientConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubserver.StubServer;

/** The join pipeline's state rules: one launch at a time, an abort stays aborted, a refused handshake fails. */
public class PatientJoinConnectorTest {

    /**
     * The list is thread-safe because the connector runs on Dispatchers.IO, so its listener may
     * add entries while the test thread reads them.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    /**
     * Counted down by onConnectorStarted; the test waits for two starts before reading the refused
     * connector's final result.
     */
    private final CountDownLatch stopped = new CountDownLatch(2);

    @Before
    public void start() throws Exception {
        StubServer.start(0);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    private PatientJoinConnector connector(String token) {
        Logger log = new Logger() {
            public void debug(String message) { }
            public void info(String message) { }
            public void error(String message) { }
        };
        CommClientConfig config = new CommClientConfig(1000, 1000, StubServer.baseUrl() + "/video/handshake");
        // Only the token differs between connectors; the three 60_000L values and both no-op
        // callbacks are the same each time.
        PatientJoinData data = new PatientJoinData(token, 60_000L, 60_000L, 60_000L, () -> Unit.INSTANCE, () -> Unit.INSTANCE);
        PatientJoinConnector connector = new PatientJoinConnector(Dispatchers.getIO(), data, type -> {
            // Any type looked up through this function throws at once, so a path that needs one
            // cannot pass silently.
            throw new UnsupportedOperationException(type);
        }, new JoinProcessFactory(log, Dispatchers.getIO(), config), new ConnectorHandler() {
            public void onConnectorStarted(Connector c) { stopped.countDown(); }
            public void onConnectorFinished(ConnectorEvent event) { }
        }, status -> { }, log);
        connector.setListener(results::add);
        return connector;
    }

    @Test
    public void oneLaunchAtATimeAbortStaysAbortedRefusedHandshakeFails() throws Exception {
        Connector aborted = connector("unknown-token");
        assertEquals("Success(kotlin.Unit)", String.valueOf(aborted.getResult()));
        assertTrue(String.valueOf(aborted.getResult()).contains("ConnectorAlreadyRunningException"));
        aborted.start();
        assertTrue(String.valueOf(aborted.getResult()).contains("ConnectorAbortedException"));
        assertTrue(String.valueOf(results.get(0)).contains("ConnectorAbortedException"));

        // The aborted connector's results are cleared, so index 0 belongs to the refused
        // connector.
        results.clear();
        Connector refused = connector("unknown-token");
        refused.getResult();
        // The test waits at most ten seconds for two connector starts.
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // The extra 200 ms gives the refused handshake time to reach the result before it is read.
        Thread.sleep(200);
        assertTrue(String.valueOf(refused.getResult()).contains("ConnectorFailedException"));
        assertTrue(String.valueOf(results.get(0)).contains("ConnectorFailedException"));
    }
}
