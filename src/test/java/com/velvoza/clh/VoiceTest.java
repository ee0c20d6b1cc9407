/*
 * Drives Bridge's voice chat on the running app: recording, upload through AVFile into a temporary
 * folder, fetching other players' clips, and the queue that plays clips one at a time.
 * Robolectric's main looper and MediaPlayer shadow move only as far as a test idles them, so the
 * tests advance time by hand, and every clip reports a 500 ms length. drainSounds empties the
 * static sound state that Bridge keeps, so the next test starts clean.
 */
package com.velvoza.clh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaPlayer;

public class VoiceTest extends RunningApp {
    /**
     * The bytes begin with the AMR file header, so the clip looks like a real recording.
     */
    private static final byte[] CLIP = "#!AMR\nclip".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUpVoice() {
        // Points AVFile's storage at this test's temporary folder, so stored clips can be counted
        // and read back.
        System.setProperty("avoscloud.dir", storage.getRoot().getPath());
        // Every data source reports a 500 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The first value becomes the current user's player id, seen below as
        // playerSoundStart(me).
        Bridge.setAuthData("me", "token");
    }

    /**
     * Lets playing clips end and the queue drain, so that the next test starts with none.
     */
    @After
    public void drainSounds() throws Exception {
        // At most 100 rounds of one idle second and 50 ms real wait, so a queue that never empties
        // ends the loop after about five seconds.
        for (int i = 0; i < 100 && (Bridge.soundPlaying || !Bridge.soundQueue.isEmpty()); i++) {
            idleFor(1);
            Thread.sleep(50);
        }
        Bridge.cleanSounds();
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Records for the given time, the clip's bytes written as the microphone would.
     */
    private void record(long seconds) throws Exception {
        Bridge.startRecordVoice();
        // Recordings are found by the voice prefix that RecorderUtil gives its files.
        File[] recordings = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voice"));
        Files.write(recordings[recordings.length - 1].toPath(), CLIP);
        // Idling moves Robolectric's clock, which SystemClock.elapsedRealtime follows, so the
        // recording seems to last this many seconds.
        idleFor(seconds);
    }

    private File clipFile(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), CLIP);
        return file;
    }

    @Test
    public void recordedClipIsUploadedSentAndPlayedForTheCurrentUser() throws Exception {
        record(2);
        Bridge.stopRecordVoice();
        shadowOf(Looper.getMainLooper()).idle();
        String line = lines.get(await("native: sendVoice("));
        // The id between the parentheses is the name under which AVFile stored the clip.
        String objectId = line.substring(line.indexOf('(') + 1, line.length() - 1);
        assertArrayEquals(CLIP, Files.readAllBytes(new File(storage.getRoot(), objectId).toPath()));
        await("native: playerSoundStart(me)");
        // One idle second passes the 500 ms clip length, so the player completes and native hears
        // the stop.
        idleFor(1);
        await("native: playerSoundStop(me)");
    }

    @Test
    public void clipOfOneSecondIsDropped() throws Exception {
        // A 1 s recording is dropped before upload, so storage stays empty, while the 2 s one
        // above is kept.
        record(1);
        Bridge.stopRecordVoice();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, storage.getRoot().list().length);
    }

    @Test
    public void cancelledRecordingIsNotUploaded() throws Exception {
        record(3);
        Bridge.cancelRecordVoice();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, storage.getRoot().list().length);
    }

    @Test
    public void incomingClipIsCachedKeptForItsSenderAndPlayed() throws Exception {
        // Put straight into storage as if another player had uploaded it under the object id
        // clip1.
        Files.write(new File(storage.getRoot(), "clip1").toPath(), CLIP);
        Bridge.playVoice("clip1", "p2");
        shadowOf(Looper.getMainLooper()).idle();
        // The fetched clip is cached under its object id.
        assertArrayEquals(CLIP, Files.readAllBytes(new File(FileUtil.getCacheFilePath("clip1")).toPath()));
        assertTrue(Bridge.haveSoundWithPlayerId("p2"));
        await("native: playerSoundStart(p2)");
    }

    @Test
    public void unknownIncomingClipIsNotPlayed() throws Exception {
        // No stored file has this id, so AVFile.withObjectId throws and nothing is queued or
        // played.
        Bridge.playVoice("missing", "p3");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Bridge.haveSoundWithPlayerId("p3"));
        assertFalse(Bridge.soundPlaying);
    }

    @Test
    public void queuedClipsPlayOneAtATimeASecondApart() throws Exception {
        Bridge.setSounds("a", clipFile("a").getPath());
        Bridge.setSounds("b", clipFile("b").getPath());
        Bridge.playSound("a");
        Bridge.playSound("b");
        await("native: playerSoundStart(a)");
        // After the flush, b's start would have printed by now unless it is waiting in the queue.
        flushGlThread();
        assertFalse(lines.toString().contains("playerSoundStart(b)"));

        long beforeStop = System.currentTimeMillis();
        // Only the looper's clock can end a; the real-time check below shows that b starts at
        // least one real second after this point.
        idleFor(1);
        int stopped = await("native: playerSoundStop(a)");
        int started = await("native: playerSoundStart(b)");
        assertTrue(System.currentTimeMillis() - beforeStop >= 1000);
        assertTrue(stopped < started);
    }

    @Test
    public void missingClipEndsAndTheNextOnePlays() throws Exception {
        // The file gone is never written, so m can't play, yet it is reported stopped and the
        // queue moves on to n.
        Bridge.setSounds("m", new File(activity.getCacheDir(), "gone").getPath());
        Bridge.setSounds("n", clipFile("n").getPath());
        Bridge.playSound("m");
        Bridge.playSound("n");
        int stopped = await("native: playerSoundStop(m)");
        assertTrue(stopped < await("native: playerSoundStart(n)"));
    }

    @Test
    public void cleanSoundsDeletesTheCachedClips() throws Exception {
        File clip = clipFile("c");
        Bridge.setSounds("c", clip.getPath());
        assertTrue(Bridge.haveSoundWithPlayerId("c"));
        Bridge.cleanSounds();
        assertFalse(clip.exists());
        assertFalse(Bridge.haveSoundWithPlayerId("c"));
    }
}
