package com.velvoza.clh;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays one clip at a time. The event listener hears when a clip has played to its end.
 */
public class MediaUtil {
    public interface EventListener {
        void onStop();
    }

    private static MediaUtil instance = null;
    private MediaPlayer player = null;
    private EventListener eventListener = null;

    /**
     * Synchronized so that two first callers cannot each create an instance; later calls return
     * the same one.
     */
    public static synchronized MediaUtil getInstance() {
        if(instance == null)
            instance = new MediaUtil();
        return instance;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Releases the previous player, then plays the stream with a new one.
     */
    public void play(FileInputStream fis) {
        // The previous player is released before a new one starts, so one clip plays at a time. A
        // clip replaced this way does not play to its end, so only clips that play through give
        // onStop.
        if(player != null)
            player.release();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(eventListener != null)
                    eventListener.onStop();
            }
        });
        // A failure here is only printed. The player is then not started, and no onStop follows.
        try {
            player.setDataSource(fis.getFD());
            player.prepare();
            player.start();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
