/*
 * Glue between the game's native layer and Android services: sign-in through the ShareSDK Wechat
 * platform (or fixed auth data on debug-signed builds), sharing, payment, app and network queries,
 * and voice clips. Each call into native code is wrapped in queueEvent, so it runs on the GL
 * thread. Voice clips follow one path: recorded or downloaded, stored in sounds under a player id,
 * queued as a playerId/path pair in soundQueue, then played one at a time. soundPlaying gates that
 * queue. It is set when a clip starts and cleared one second after playback stops, or at once if
 * the file can't be opened.
 */
package com.velvoza.clh;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.SaveCallback;
import com.pingplusplus.android.Pingpp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.x500.X500Principal;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Static glue between Java and the cocos2d-x native layer. Calls into native code are wrapped in
 * queueEvent, so they run on the GL thread and never on the UI thread or a callback thread. The
 * sound fields are shared static state; the queue is taken and played under the class lock.
 */
public class Bridge {
    /**
     * Player id to local clip path. put replaces, so each player holds at most one clip path, the
     * latest one registered.
     */
    public static Map sounds = new HashMap();
    /**
     * Entries are HashMaps with the keys "playerId" and "path", added by playSound(String) and
     * taken in FIFO order by playNextSound.
     */
    public static Queue soundQueue = new LinkedList();
    public static boolean soundPlaying = false;

    /**
     * Callers on any thread can trigger the native showAppLoading; the actual call is deferred to
     * the GL thread.
     */
    public static void callNativeShowAppLoading() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                showAppLoading();
            }
        });
    }

    public static void callNativeGoLogin() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                goLogin();
            }
        });
    }

    public native static void showAppLoading();
    public native static void goLogin();
    public native static void setCoordinate(double lat, double lon);
    public native static void setAuthData(String accessToken, String openID);
    public native static void cppConnect();
    public native static void online();
    public native static void offline();
    public native static void playerSoundStart(String playerId);
    public native static void playerSoundStop(String playerId);
    public native static void loginFail();
    public native static void sendVoice(String path);

    /**
     * Location is checked on the activity first. cppConnect is then queued behind any GL events
     * already waiting, such as setAuthData from loginWithPlatform.
     */
    public static void connect() {
        AppActivity activity = AppActivity.getInstance();
        activity.verifyLocation();
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                cppConnect();
            }
        });
    }

    public static void login() {
        // Debug-signed builds skip platform sign-in and hand native fixed auth values before
        // connecting.
        if(isDebuggable(AppActivity.appContent)) {
            setAuthData("test", "123456");
            connect();
            return;
        }

        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        // A stored authorization with a non-empty user id is reused without showing any sign-in
        // UI. Otherwise the code falls through to request user info, which runs the platform's
        // authorization.
        if(wechat.isAuthValid()) {
            String userId = wechat.getDb().getUserId();

            if (userId != null && !userId.isEmpty()) {
                loginWithPlatform(wechat);
                return;
            }
        }

        // The listener is replaced on each login call. Success goes through loginWithPlatform, and
        // error or cancel both report loginFail to native.
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                loginWithPlatform(platform);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        loginFail();
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        loginFail();
                    }
                });
            }
        });
        // With SSO turned off, ShareSDK can't use the installed client app and authorizes by its
        // own method instead.
        wechat.SSOSetting(false);
        wechat.showUser(null);
    }

    private static void loginWithPlatform(final Platform platform) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                // The platform user id fills the accessToken parameter and the stored token fills
                // openID, in that order. Because this is queued before connect queues cppConnect,
                // native has the auth data when it connects.
                setAuthData(platform.getDb().getUserId(), platform.getDb().getToken());
            }
        });
        connect();
    }

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Returns true when any signing certificate's subject equals DEBUG_DN. The loop stops at the
     * first match, so a later mismatch can't reset the result. A missing package or an unparsable
     * certificate leaves the result false.
     */
    private static boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;

        try
        {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            for ( int i = 0; i < signatures.length;i++)
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //debuggable variable will remain false
        }
        catch (CertificateException e)
        {
            //debuggable variable will remain false
        }
        return debuggable;
    }

    /**
     * One recorder is shared by every record call, so start, stop and cancel all act on the same
     * recording.
     */
    private static RecorderUtil recorder = new RecorderUtil();
    public static void startRecordVoice() {
        recorder.startRecording();
    }

    public static void stopRecordVoice() {
        recorder.stopRecording();
        // Clips whose getTimeInterval is 1 or less are dropped without upload or playback.
        if(recorder.getTimeInterval() > 1) {
            final String filePath = recorder.getFilePath();
            try {
                // The file is uploaded under the name "voice". The same local file is also played
                // back to the sender once the upload succeeds.
                final AVFile file = AVFile.withFile("voice", new File(filePath));
                file.saveInBackground(new SaveCallback() {
                    public void done(AVException e) {
                        // After a successful upload, native gets the stored object id to send, and
                        // the local file is registered and queued under the current user's id. A
                        // failed upload or a missing file does nothing.
                        if (e == null) {
                            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    sendVoice(file.getObjectId());
                                }
                            });

                            setSounds(GameClient.getCurrentUserId(), filePath);
                            playSound(GameClient.getCurrentUserId());
                        }
                    }
                });
            } catch (FileNotFoundException e) {

            }
        }
    }

    /**
     * Stops the recording without the upload or playback that stopRecordVoice does.
     */
    public static void cancelRecordVoice() {
        recorder.stopRecording();
    }

    public static boolean haveSoundWithPlayerId(String playerId) {
        return sounds.containsKey(playerId);
    }

    /**
     * Each registered file is deleted before the map is cleared. A failed delete goes unreported
     * and the entry is still removed.
     */
    public static void cleanSounds() {
        Set set = sounds.keySet();
        for(Iterator i = set.iterator(); i.hasNext();) {
            String playerId = (String)i.next();
            String path = (String)sounds.get(playerId);
            File f = new File(path);
            f.delete();
        }
        sounds.clear();
    }

    public static void setSounds(String playerId, String soundPath) {
        sounds.put(playerId, soundPath);
    }

    /**
     * Does nothing for a player with no registered path. Otherwise the clip is queued and
     * playNextSound starts it only if nothing is playing. Example: while A's clip plays, B's is
     * queued, and it starts one second after A's stops.
     */
    public static synchronized void playSound(final String playerId) {
        if(sounds.containsKey(playerId)) {
            String filePath = (String)sounds.get(playerId);
            HashMap sound = new HashMap();
            sound.put("playerId", playerId);
            sound.put("path", filePath);
            soundQueue.offer(sound);
            playNextSound();
        }
    }

    /**
     * Sets soundPlaying and tells native the player started talking. The flag clears through
     * onStop, or at once when the file can't be opened.
     */
    public static void playSound(final String playerId, String path) {
        // The flag is set before playback starts, so a playNextSound call in the meantime won't
        // start a second clip.
        soundPlaying = true;
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                playerSoundStart(playerId);
            }
        });

        File file = new File(path);
        try {
            FileInputStream fis = new FileInputStream(file);
            MediaUtil.getInstance().play(fis);
            MediaUtil.getInstance().setEventListener(new MediaUtil.EventListener() {
                @Override
                public void onStop() {
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            playerSoundStop(playerId);
                        }
                    });

                    // Each stop creates a new Timer. The one-second delay leaves a gap between
                    // clips before the flag clears and the next queued clip starts.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            soundPlaying = false;
                            playNextSound();
                        }
                    }, 1000);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    playerSoundStop(playerId);
                }
            });
            // A missing file still reports stop to native, then moves straight on to the next
            // queued clip.
            soundPlaying = false;
            playNextSound();
        }
    }

    public static synchronized void playNextSound() {
        // Returns if a clip is playing or the queue is empty. This method and playSound(String)
        // share the class lock, so two threads can't both pass this check and start clips.
        if(soundPlaying || soundQueue.size() <= 0)
            return;

        Map sound = (Map) soundQueue.poll();
        playSound((String)sound.get("playerId"), (String)sound.get("path"));
    }

    public static void sendResultImage(String imagePath) {
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.SSOSetting(false);
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.setShareType(Platform.SHARE_IMAGE);
        // The file is decoded downsampled to at most 1024 pixels per side, then shared as image
        // data. The empty listener ignores the outcome.
        sp.setImageData(getBitmapByBytes(getImageFileBytes(imagePath)));
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
        wechat.share(sp);
    }

    public static void invite(int roomID, int niao, int membersInRoom, int maxRoundCount,  String roomURL) {
        // The title suffix is chosen by membersInRoom: 2 and 3 each pick their own text, and any
        // other value keeps the default. Example: roomID 1234 with 3 members gives a title with
        // "[1234]" and the third suffix.
        String num = "一缺三";
        if(membersInRoom == 2)
            num = "二缺二";
        else if(membersInRoom == 3)
            num = "三缺一";

        final String title = "茶陵碰胡 游戏:[" + roomID + "]" + num;
        String description = "强制胡牌，大战" + maxRoundCount + "局，快来玩！茶陵碰胡更安全，更受欢迎！";
        // When niao is positive, the description is rebuilt with niao inserted. Otherwise only
        // maxRoundCount varies.
        if(niao > 0)
            description = "强制胡牌，庄" + niao + "，大战" + maxRoundCount + "局，快来玩！茶陵碰胡更安全，更受欢迎！";

        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.SSOSetting(false);
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.setTitle(title);
        sp.setUrl(roomURL);
        sp.setImageUrl("http://images.example/share-icon.png");
        sp.setText(description);
        sp.setShareType(Platform.SHARE_WEBPAGE);
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
        wechat.share(sp);
    }

    public static byte[] getImageFileBytes(String imagePath) {
        File file = new File(imagePath);
        // The buffer is sized from file.length(), which is 0 for a missing file, so a missing file
        // yields an empty array. A single read call fills it, and bytes not delivered by that read
        // stay zero.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static Bitmap getBitmapByBytes(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the image size, so no pixels are allocated before the sample
        // size is chosen.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        // halve until both sides fit within 1024 pixels
        while(height / sampleSize > 1024 || width / sampleSize > 1024) {
            // Doubling keeps sampleSize a power of two. Example: for 3000x2000, 1 gives 3000, 2
            // gives 1500 and 4 gives 750x500, so 4 is used. If the size can't be read, neither
            // side exceeds 1024 and the size stays 1.
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static byte[] getBitmapBytes(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect. The bitmap is recycled
        // afterwards, so callers must not use it again.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        bitmap.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void buyCardWithCharge(String charge) {
        AppActivity activity = AppActivity.getInstance();
        Pingpp.createPayment(activity, charge);
    }

    public static void openWX() {
        Intent intent = new Intent();
        // An explicit component with NEW_TASK and the launcher action opens that package's
        // launcher activity directly. Request code 0 is not checked here.
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        AppActivity.getInstance().startActivityForResult(intent, 0);
    }

    public static int getVersion() {
        // If the package lookup fails, 999999 is returned instead of a real version code.
        int versionCode = 999999;
        PackageManager pm = AppActivity.getInstance().getApplicationContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(AppActivity.getInstance().getApplicationContext().getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static void updateWithUrl(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // ACTION_VIEW on the URL lets the system choose which app opens it.
        intent.setData(Uri.parse(url));
        AppActivity.getInstance().startActivityForResult(intent, 0);
    }

    public static void playVoice(final String fileId, final String sender) {
        AVFile file = null;
        try {
            // The clip is fetched by object id and written to a cache path derived from that id.
            // It then replaces the sender's registered clip and is queued for playback. Any
            // failure is only logged.
            file = AVFile.withObjectId(fileId);
            file.getDataInBackground(new GetDataCallback() {
                public void done(byte[] data, AVException e) {
                    if (e == null) {
                        String path = FileUtil.getCacheFilePath(fileId);
                        try {
                            FileOutputStream outputStream = new FileOutputStream(path);
                            try {
                                outputStream.write(data);
                            } finally {
                                outputStream.close();
                            }
                            setSounds(sender, path);
                            playSound(sender);

                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                    }
                }
            });

        } catch (AVException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean isReachable() {
        ConnectivityManager manager = (ConnectivityManager) AppActivity.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // No active network counts as unreachable, as does a network that is present but not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isLocationEnabled() {
        // Reports whether the activity holds a last known location, not whether a location
        // provider is switched on.
        return AppActivity.getInstance().haveLastLocation();
    }

}
