package com.zalvovan.util;

import android.os.Environment;
import android.os.StatFs;

public class DiskUtils {

	/**
	 * Available bytes of external storage, or of the data partition.
	 */
	public static long availableSpace(boolean isExternal) {
		String path = isExternal ? Environment.getExternalStorageDirectory().getPath() : Environment.getDataDirectory().getPath();
		StatFs statFs = new StatFs(path);
		// Both factors are long, so the product does not overflow; for example 300 blocks times
		// 4096 bytes is 1228800.
		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
	}
}
