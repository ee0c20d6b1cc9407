package com.velvoza.clh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;

import gameserver.GameServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as Android starts it: AppActivity under Robolectric, with the native layer's and the
 * game server's stand-ins. Each line printed to System.out, the native stand-in's among them, is
 * kept in lines. All test classes share this one Robolectric configuration, since the native
 * library loads into one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    /**
     * Copy-on-write, because lines are added from other threads while tests read and clear the
     * list.
     */
    protected final List<String> lines = new CopyOnWriteArrayList<String>();
    private ActivityController<AppActivity> controller;
    protected AppActivity activity;
    private PrintStream realOut;

    @BeforeClass
    public static void startServer() {
        // Runs once per test class, and every test in the class shares the same server.
        GameServer.start();
    }

    @Before
    public void startApp() throws IOException {
        // Swapped before the activity is built, so that lines printed during startup are kept as
        // well.
        realOut = System.out;
        // Autoflush sends each line to the real output at once. Only println(String) is recorded;
        // other print forms still go out but are not kept in lines.
        System.setOut(new PrintStream(realOut, true) {
            @Override
            public void println(String line) {
                lines.add(line);
                super.println(line);
            }
        });
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Each test starts signed with the debug certificate. Tests that need another certificate
        // call signWith again.
        signWith("debug.der");
    }

    @After
    public void stopApp() {
        // Disconnects first, so that a connection from this test cannot print into the next test's
        // lines.
        GameClient.disconnect();
        controller.pause().stop().destroy();
        // Restored last, so that output printed during teardown is still kept.
        System.setOut(realOut);
    }

    /**
     * Gives the package the signing certificate in the named test resource, as Android would.
     */
    protected void signWith(String certificate) throws IOException {
        // The leading slash resolves the name from the classpath root, not from this class's
        // package. A missing resource gives null, and readAllBytes then throws
        // NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/" + certificate)) {
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .signatures = new Signature[]{new Signature(in.readAllBytes())};
        }
    }

    /**
     * Makes the GPS provider's last known location the given one.
     */
    protected void setLastLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * The index of the first line that holds text, waiting up to 10 s for it.
     */
    protected int await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            // Each pass scans from the start, so a line printed before the call is found too.
            // Tests clear lines when they should see only later output.
            for (int i = 0; i < lines.size(); i++)
                if (lines.get(i).contains(text))
                    return i;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // fail throws, so the return below is never reached; the language still requires a return
        // value.
        fail("no line holds " + text + " in " + lines);
        return -1;
    }

    /**
     * Waits until the GL thread has run all that was queued before.
     */
    protected void flushGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        // The result of await is ignored: after 10 s the method returns anyway, without failing.
        done.await(10, TimeUnit.SECONDS);
    }
}
