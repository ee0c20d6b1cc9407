package com.velvoza.clh;

import org.junit.Test;

/**
 * The start, run by the README's start command: Android (Robolectric here) launches AppActivity,
 * and this plays the native game's part for a login against the game server stand-in. Each line
 * that starts with "native:" is what the native side receives.
 */
public class Start extends RunningApp {
    @Test
    public void login() throws Exception {
        Bridge.login();
        await("native: onConnected()");
        GameClient.emit("init", "{\"table\":1}");
        // Only the start of the line is matched, so the form of the echoed payload is not checked.
        await("native: onEvent(init, ");
    }
}
