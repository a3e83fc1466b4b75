/*
 * A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable here.
 */
package com.alrinex.music2018;

import android.os.Environment;

final class StorageState {
    /** External storage is mounted for reading and writing. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
