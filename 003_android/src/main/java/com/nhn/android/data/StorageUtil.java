/*
 * Checks whether a storage volume has room for a given number of bytes. It uses external storage
 * only when it is mounted, otherwise the data directory, reads the free blocks through StatFs, and
 * compares after keeping 1 MB in reserve.
 */
package com.nhn.android.data;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = state.compareTo(Environment.MEDIA_MOUNTED) == 0;
        return mounted;
    }

    private static File getStorageDir(boolean bExternal) {
        File dir = null;
        if (bExternal) {
            if (isExternalStorageMounted() == true) {
                dir = Environment.getExternalStorageDirectory();
            }
        } else {
            dir = Environment.getDataDirectory();
        }

        return dir;
    }

    private static synchronized long getAvailableBytes(boolean bExternal) {
        long availableBytes;
        File dir = getStorageDir(bExternal);
        // External storage that is not mounted counts as 0 bytes, so hasEnoughSpace returns false
        // for any target that is not negative.
        if (dir == null) {
            availableBytes = 0;
            return availableBytes;
        }
        StatFs stat = new StatFs(dir.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The product is computed in long. For example, 1000 blocks of 4096 bytes give 4,096,000
        // bytes.
        availableBytes = availableBlocks * blockSize;
        return availableBytes;
    }

    public static boolean hasEnoughSpace(long targetBytes, boolean bExternal) {
        // reserve 1MB space for data instead of filling up the data store :)
        long reservedBytes = 1 * 1024 * 1024;
        long availableBytes = getAvailableBytes(bExternal) - reservedBytes;
        // The comparison is strict. With 4,096,000 bytes free, 3,047,424 remain after the reserve,
        // so a target of exactly 3,047,424 returns false.
        if (availableBytes > targetBytes) {
            return true;
        }
        return false;
    }
}
