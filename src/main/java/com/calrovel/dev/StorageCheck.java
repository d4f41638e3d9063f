package com.calrovel.dev;

import android.os.Environment;

/**
 * Check of the external storage where the cached files are kept.
 */
final class StorageCheck {
    /**
     * @return True if the external storage is mounted.
     */
    static boolean isAvailable() {
        // A read-only mount is a different state, so it returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
