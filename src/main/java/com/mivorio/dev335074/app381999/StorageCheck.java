package com.mivorio.dev335074.app381999;

import java.io.File;

/**
 * The two gates of the radio screens' cache check: whether a downloaded file can count as present,
 * and whether a queued download may start again.
 */
public class StorageCheck {

    /** True when the app's files folder, which holds the downloads, is there. */
    public static boolean isStorageReady() {
        File dir = MivorioApplication.getContext().getFilesDir();
        return dir != null && dir.isDirectory();
    }

    /** True when a download can run: the device is online. */
    public static boolean isDownloadAllowed() {
        return NetworkUtil.isAvailable();
    }
}
