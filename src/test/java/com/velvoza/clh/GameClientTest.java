/*
 * Runs GameClient against the test game server: each event reaching native, emit without a
 * payload, disconnect stopping both sends and reconnect attempts, and an empty token or a bad
 * address reported as unauthorized. Tests that change the clh.server setting depend on
 * restoreServer to put it back after each test.
 */
package com.velvoza.clh;

import static org.junit.Assert.assertFalse;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;

public class GameClientTest extends RunningApp {
    /**
     * Read when the test instance is made, before the test body changes it, so restoreServer can
     * put the configured address back.
     */
    private final String server = System.getProperty("clh.server");

    @After
    public void restoreServer() {
        System.setProperty("clh.server", server);
    }

    private void connect(String accessToken) throws Exception {
        Bridge.setAuthData(accessToken, "openid-1");
        GameClient.connect();
    }

    @Test
    public void eachServerEventReachesNative() throws Exception {
        connect("test");
        await("native: onConnected()");
        for (String event : GameServer.EVENTS) {
            // Each payload carries its own event name, so the awaited line can only match this
            // event's reply.
            GameClient.emit(event, "{\"event\":\"" + event + "\"}");
            await("native: onEvent(" + event + ", {\"event\":\"" + event + "\"})");
        }
    }

    @Test
    public void emitWithoutPayloadSendsTheEventAlone() throws Exception {
        connect("test");
        await("native: onConnected()");
        // An empty payload sends the event alone: the server logs a null argument, yet native
        // still gets an empty JSON object back.
        GameClient.emit("init", "");
        await("server: got init null");
        await("native: onEvent(init, {})");
    }

    @Test
    public void disconnectClosesTheConnectionAndEmitThenSendsNothing() throws Exception {
        connect("test");
        await("native: onConnected()");
        GameClient.disconnect();
        await("server: disconnection");
        GameClient.emit("gm", "{\"after\":1}");
        // The half-second pause gives a stray send time to reach the server before its absence is
        // checked.
        Thread.sleep(500);
        assertFalse(lines.toString().contains("server: got gm"));
    }

    @Test
    public void disconnectWhileReconnectingStopsTheAttempts() throws Exception {
        System.setProperty("clh.server", "http://127.0.0.1:1");
        connect("test");
        await("native: onConnecting()");
        GameClient.disconnect();
        // Flushing first lets callbacks queued before disconnect print, so only lines after size
        // count; three seconds then leaves room for another attempt to show.
        flushGlThread();
        int size = lines.size();
        Thread.sleep(3000);
        assertFalse(lines.subList(size, lines.size()).toString().contains("onConnecting"));
    }

    @Test
    public void emptyAccessTokenIsUnauthorizedAndDropsTheSocket() throws Exception {
        connect("");
        await("native: onUnauthorized()");
        await("server: disconnection");
    }

    @Test
    public void malformedServerAddressIsUnauthorized() throws Exception {
        // The space makes the address no valid URI, which the client reports as onUnauthorized.
        System.setProperty("clh.server", "http://127.0.0.1:1/bad path");
        connect("test");
        await("native: onUnauthorized()");
    }
}
