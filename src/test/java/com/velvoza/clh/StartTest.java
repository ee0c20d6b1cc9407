/*
 * Checks that starting AppActivity publishes it and its application context in the static fields
 * Bridge relies on, and that Bridge's calls reach the native layer.
 */
package com.velvoza.clh;

import static org.junit.Assert.assertSame;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;

public class StartTest extends RunningApp {
    @Test
    public void appActivityStartsAndReachesTheNativeLayer() throws Exception {
        assertSame(activity, AppActivity.getInstance());
        assertSame(activity.getApplicationContext(), AppActivity.appContent);
        Bridge.callNativeShowAppLoading();
        await("native: showAppLoading()");
    }

    @Test
    public void callNativeGoLoginReachesTheNativeLayer() throws Exception {
        Bridge.callNativeGoLogin();
        await("native: goLogin()");
    }
}
