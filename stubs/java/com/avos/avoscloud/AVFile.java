/*
 * Small working replacement for LeanCloud's file storage, which can't be had here: each file is
 * kept on local disk under a new object id, in the folder that the setting avoscloud.dir names
 * (by default avoscloud in the temp dir). The copy is made at once; the callback comes on the
 * main thread, where LeanCloud delivers it.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class AVFile {
    private final File file;
    private String objectId;

    private AVFile(File file, String objectId) {
        this.file = file;
        this.objectId = objectId;
    }

    private static File storage() {
        return new File(System.getProperty("avoscloud.dir", System.getProperty("java.io.tmpdir") + "/avoscloud"));
    }

    private static void onMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static AVFile withFile(String name, File file) throws FileNotFoundException {
        if (!file.isFile())
            throw new FileNotFoundException(file.getPath());
        return new AVFile(file, null);
    }

    public static AVFile withObjectId(String objectId) throws AVException, FileNotFoundException {
        File stored = new File(storage(), objectId);
        if (!stored.isFile())
            throw new AVException("no file with object id " + objectId);
        return new AVFile(stored, objectId);
    }

    public String getObjectId() {
        return objectId;
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            String id = UUID.randomUUID().toString().replace("-", "");
            File folder = storage();
            folder.mkdirs();
            Files.copy(file.toPath(), new File(folder, id).toPath());
            objectId = id;
        } catch (IOException e) {
            error = new AVException("could not store " + file + ": " + e);
        }
        final AVException result = error;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(result);
            }
        });
    }

    public void getDataInBackground(final GetDataCallback callback) {
        byte[] data = null;
        AVException error = null;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            error = new AVException("could not read " + objectId + ": " + e);
        }
        final byte[] bytes = data;
        final AVException result = error;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(bytes, result);
            }
        });
    }
}
