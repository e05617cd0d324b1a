/*
 * Reports whether external storage is mounted and whether the chosen volume, either external
 * storage or the data directory, has room for a given byte count plus a 1 MiB reserve. Free space
 * is the available block count times the block size from StatFs; an unmounted external volume
 * counts as zero bytes, so hasSpaceFor then returns false.
 */
package com.nhn.android.maps.opt;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (state.compareTo("mounted") == 0) {
			return true;
		}
		return false;
	}

	private static File getStorageDir(boolean useExterStorage) {
		File dir = null;
		if (useExterStorage) { // 외부 저장장치 사용
			if (isExternalStorageMounted()) { // 외부 저장장치가 마운트 되었는지 확인
				dir = Environment.getExternalStorageDirectory();
			}
		} else { // 내부 저장소 사용
			dir = Environment.getDataDirectory();
		}
		return dir;
	}

	@SuppressWarnings("deprecation")
	private static synchronized long getAvailableBytes(boolean useExternalStorage) {
		File dir = getStorageDir(useExternalStorage);
		if (dir == null) {
			return 0;
		}

		StatFs statFs = new StatFs(dir.getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();

		return availableBlocks * blockSize;
	}

	public static boolean hasSpaceFor(long bytes, boolean useExternalStorage) {
		// The comparison is strict: a 500,000-byte request needs more than 1,548,576 bytes free,
		// and exactly that amount fails.
		return (getAvailableBytes(useExternalStorage) > (bytes + 1048576L));
	}

}
