package com.velvoza.clh;

import java.io.File;

import org.cocos2dx.cpp.AppActivity;

public class FileUtil {
    /**
     * A path for name in the app's cache directory.
     */
    public static String getCacheFilePath(String name) {
        // Needs AppActivity.onCreate to have run first, because appContent is null until then.
        return new File(AppActivity.appContent.getCacheDir(), name).getPath();
    }
}
