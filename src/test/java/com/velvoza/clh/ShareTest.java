/*
 * Checks Bridge's outgoing actions: shared result images and room invitations as the WeChat
 * platform prints them, a Ping++ payment, and the intents for opening WeChat and for viewing an
 * update link.
 */
package com.velvoza.clh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ShareTest extends RunningApp {
    private String imageFile(int width, int height) throws Exception {
        // Each call writes the same result.png, replacing the image of the call before.
        File file = new File(activity.getCacheDir(), "result.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void resultImageIsSharedWithinTheSizeLimit() throws Exception {
        Bridge.sendResultImage(imageFile(3000, 2000));
        // A 3000x2000 image is sent as 750x500, a quarter each way with its 3:2 ratio kept, while
        // 1024x600 goes out as it is; type=2 is Platform.SHARE_IMAGE.
        assertTrue(lines.get(await("WeChat share: type=2")).endsWith("image=750x500"));
        // Clearing keeps await from finding the first share's line again.
        lines.clear();
        Bridge.sendResultImage(imageFile(1024, 600));
        assertTrue(lines.get(await("WeChat share: type=2")).endsWith("image=1024x600"));
    }

    @Test
    public void inviteTellsTheMissingPlayersNiaoAndRounds() throws Exception {
        // The third argument sets the title: 1 gives 一缺三, 2 gives 二缺二 and 3 gives 三缺一. A second
        // argument of 0 leaves 庄 out of the text, 2 adds 庄2, and 8 rounds show as 大战8局. type=4 is
        // Platform.SHARE_WEBPAGE.
        Bridge.invite(7, 0, 1, 8, "http://rooms.example/7");
        String share = lines.get(await("WeChat share: type=4"));
        assertTrue(share.contains("[7]一缺三 text="));
        assertTrue(share.contains("大战8局"));
        assertFalse(share.contains("庄"));
        assertTrue(share.contains("url=http://rooms.example/7 "));

        Bridge.invite(7, 2, 2, 8, "http://rooms.example/7");
        assertTrue(lines.get(await("二缺二")).contains("庄2，大战8局"));
        Bridge.invite(7, 0, 3, 8, "http://rooms.example/7");
        await("[7]三缺一 text=");
    }

    @Test
    public void buyCardHandsTheChargeAndActivityToPingpp() throws Exception {
        Bridge.buyCardWithCharge("{\"id\":\"ch_1\"}");
        // The line proves the charge JSON is passed unchanged, with AppActivity as the activity.
        await("Ping++ payment for org.cocos2dx.cpp.AppActivity: {\"id\":\"ch_1\"} -> unpaid");
    }

    @Test
    public void openWXLaunchesWechatsMainScreen() {
        Bridge.openWX();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // WeChat's launcher activity, as package and short class name.
        assertEquals("com.tencent.mm/.ui.LauncherUI", intent.getComponent().flattenToShortString());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        // A bit test, since other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateWithUrlViewsTheUrl() {
        Bridge.updateWithUrl("http://downloads.example/clh.apk");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://downloads.example/clh.apk"), intent.getData());
    }
}
