/*
 * Gives the video chat its own folder inside the app's cache folder and names files in it. The
 * folder is made once, when the object is built; getFile only joins a name to that folder.
 */
package com.quickblox.videochat.webrtc.caching;

import android.content.Context;

import java.io.File;

/**
 * A folder for the video chat's files, such as FileLogger's logs, inside the app's cache folder.
 */
public class FileCache {
    private static final String CACHE_DIR = "videochat";
    private final File cacheDir;

    /**
     * Creates the folder when it does not exist yet.
     */
    public FileCache(Context context) {
        // The folder sits one level below the app's cache folder; mkdirs creates any folder
        // missing on that path.
        cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The file of that name in the folder; it is not created here.
     */
    public File getFile(String fileName) {
        return new File(cacheDir, fileName);
    }
}
