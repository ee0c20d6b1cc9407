/*
 * Records the microphone into an AMR file and times the recording. startRecording makes the file
 * and starts a MediaRecorder, and stopRecording stops and releases it and stores the elapsed time.
 * The two getters then give that file and time, so stopRecording must follow a startRecording,
 * whose recorder and start time it uses.
 */
package com.velvoza.clh;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.cpp.AppActivity;

/**
 * Records the microphone, each recording into a new file in the cache directory.
 */
public class RecorderUtil {
    private MediaRecorder recorder;
    private String filePath;
    private long startTime;
    private int timeInterval;

    public void startRecording() {
        try {
            // createTempFile puts a unique part between the prefix and the suffix, so a new
            // recording never overwrites an earlier one.
            filePath = File.createTempFile("voice", ".amr", AppActivity.appContent.getCacheDir()).getPath();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the recorder. The recording's length is kept in whole seconds.
     */
    public void stopRecording() {
        recorder.stop();
        recorder.release();
        // Integer division drops the fraction: 1999 ms gives 1 and 2000 ms gives 2.
        timeInterval = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public String getFilePath() {
        return filePath;
    }
}
