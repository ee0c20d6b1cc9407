/*
 * Checks Bridge.login and Bridge.connect end to end. A debug-signed build logs in with fixed auth
 * data, and a release-signed one goes through the WeChat platform, whose stored authorization
 * serves the next login. connect hands native the location before connecting.
 */
package com.velvoza.clh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends RunningApp {
    @Test
    public void debugBuildLogsInWithFixedAuthAndConnects() throws Exception {
        Bridge.login();
        await("native: setAuthData(test, 123456)");
        await("server: connection access-token=test openid=123456");
        // await returns line indices, so comparing them checks that onConnecting was printed
        // before onConnected.
        assertTrue(await("native: onConnecting()") < await("native: onConnected()"));
    }

    @Test
    public void wechatLoginCancelledThenAuthorizedThenReused() throws Exception {
        // Only the release certificate sends login through WeChat; the debug certificate that
        // RunningApp sets leads to the fixed test auth.
        signWith("release.der");
        System.setProperty("sharesdk.wechat.user", "");
        Bridge.login();
        await("native: loginFail()");

        System.setProperty("sharesdk.wechat.user", "wx-user");
        System.setProperty("sharesdk.wechat.token", "wx-token");
        Bridge.login();
        await("server: connection access-token=wx-user openid=wx-token");
        await("native: onConnected()");
        GameClient.disconnect();

        // No user to authorize now: only the stored authorization can log in.
        System.setProperty("sharesdk.wechat.user", "");
        // Clearing the lines makes the later checks see only this third login.
        lines.clear();
        Bridge.login();
        await("native: setAuthData(wx-user, wx-token)");
        await("native: onConnected()");
        assertFalse(lines.toString().contains("loginFail"));
    }

    @Test
    public void connectSendsTheLocationThenConnects() throws Exception {
        setLastLocation(26.79, 113.55);
        Bridge.setAuthData("test", "123456");
        Bridge.connect();
        assertTrue(await("native: setCoordinate(26.790000, 113.550000)") < await("native: cppConnect()"));
        await("native: onConnected()");
    }
}
