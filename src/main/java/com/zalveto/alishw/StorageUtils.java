/*
 * Tells whether external storage is usable right now, by reading the environment's reported state
 * afresh on each call.
 */
package com.zalveto.alishw;

import android.os.Environment;

final class StorageUtils {

    /**
     * MEDIA_MOUNTED means mounted with read and write access; MEDIA_MOUNTED_READ_ONLY does not
     * count.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
