/*
 * Checks Bridge's device calls on the running app: the version code, network reachability and its
 * report to native, location from the last known fix, and reading image files and PNG-encoding
 * bitmaps. Each native effect is checked by waiting for the line the native layer prints.
 */
package com.velvoza.clh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DeviceTest extends RunningApp {
    @Test
    public void getVersionGivesTheManifestsVersionCode() {
        assertEquals(1, Bridge.getVersion());
    }

    @Test
    public void reachabilityFollowsTheNetworkAndReachesNative() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(Bridge.isReachable());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, which Robolectric runs only when told to; idling
        // it delivers the broadcast, whose handler then queues online or offline for the GL
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        await("native: online()");

        // Clearing the shadow's active network is what turns isReachable false here.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Bridge.isReachable());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        await("native: offline()");
    }

    @Test
    public void locationIsEnabledOnceALastLocationIsFound() throws Exception {
        // No last location is set yet, so verifyLocation finds none and lastLocation stays null.
        activity.verifyLocation();
        assertFalse(Bridge.isLocationEnabled());
        setLastLocation(1.5, -2.25);
        activity.verifyLocation();
        assertTrue(Bridge.isLocationEnabled());
        // The coordinates are printed with six decimals, so 1.5 and -2.25 show as 1.500000 and
        // -2.250000.
        await("native: setCoordinate(1.500000, -2.250000)");
    }

    @Test
    public void imageBytesAreReadAndBitmapsEncodedAsPng() throws Exception {
        File file = new File(activity.getCacheDir(), "image.bin");
        byte[] content = {1, 2, 3, 4, 5};
        Files.write(file.toPath(), content);
        assertArrayEquals(content, Bridge.getImageFileBytes(file.getPath()));

        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        byte[] png = Bridge.getBitmapBytes(bitmap);
        // A PNG file starts with the byte 0x89 and then the letters PNG, so the first four bytes
        // tell the format.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // getBitmapBytes recycles the bitmap it encodes, so a caller can't draw or encode it
        // again.
        assertTrue(bitmap.isRecycled());
    }
}
