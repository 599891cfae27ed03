/*
 * Reports the free space on mounted external storage in whole megabytes, or -1 when it is not
 * mounted.
 */
package com.jalnolia.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {
	
	/**
	 * 计算外部存储的可用空间
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableSpaceMb() {
		long availableSpace = -1;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String sdPath = Environment.getExternalStorageDirectory().getPath();
			StatFs stat = new StatFs(sdPath);
			long blockSize = stat.getBlockSize();
			// For example, 262144 blocks of 4096 bytes give 1024 MB, and any remainder below 1 MB
			// is dropped.
			availableSpace = stat.getAvailableBlocks() * blockSize / (1024 * 1024);// Byte转换成MByte
		}
		return availableSpace;
	}
}
