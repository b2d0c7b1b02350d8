/*
 * Reports external storage space for the download location: refreshStats fills three static byte
 * counts from StatFs, and the getters format or return them. Only getAvailableBytes refreshes
 * before reading; the other getters return whatever the last refresh stored, and zero before any
 * refresh.
 */
package com.sysato.comic.download.storage;

import android.os.Environment;
import android.os.StatFs;

import com.sysato.comic.logics.UserPrefs;

public class StorageUtils {
    private static long totalBytes = 0;
    private static long usedBytes = 0;
    private static long availableBytes = 0;

    /**
     * Picks GB, MB or KB when the value reaches that power of 1024, else bytes; precision 2 or
     * more gives two decimals, 1 gives one, and lower truncates to an integer. Example: 1536 with
     * precision 2 gives 1.50KB, with the default locale's decimal separator.
     */
    public static String formatSize(long bytes, int precision) {
        String unit = "B";
        float value = bytes;
        if (bytes >= 1073741824L) {
            value = bytes / 1073741824f;
            unit = "GB";
        } else if (bytes >= 1048576L) {
            value = bytes / 1048576f;
            unit = "MB";
        } else if (bytes >= 1024L) {
            value = bytes / 1024f;
            unit = "KB";
        }
        if (precision >= 2) {
            return String.format("%.2f%s", value, unit);
        } else if (precision == 1) {
            return String.format("%.1f%s", value, unit);
        }
        return String.format("%d%s", (int) value, unit);
    }

    public static void refreshStats() {
        // Only the mounted state is measured; any other state, or a failure at both paths, sets
        // all three counts to zero.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            try {
                StatFs stat = new StatFs(UserPrefs.getDownloadPath());
                // Casting the block size to long before multiplying keeps large volumes from
                // overflowing int; 4096-byte blocks times 1,000,000 blocks is already past the int
                // range.
                availableBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
                totalBytes = (long) stat.getBlockSize() * stat.getBlockCount();
                usedBytes = totalBytes - availableBytes;
            } catch (Exception e) {
                // Fall back to the primary external storage directory
                try {
                    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    availableBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
                    totalBytes = (long) stat.getBlockSize() * stat.getBlockCount();
                    usedBytes = totalBytes - availableBytes;
                } catch (Exception e2) {
                    usedBytes = 0;
                    totalBytes = 0;
                    availableBytes = 0;
                }
            }
        } else {
            usedBytes = 0;
            totalBytes = 0;
            availableBytes = 0;
        }
    }

    public static long getTotalBytes() {
        return totalBytes;
    }

    public static String getUsedSizeText() {
        return formatSize(usedBytes, 2);
    }

    public static String getAvailableSizeText() {
        return formatSize(availableBytes, 2);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    public static long getAvailableBytes() {
        refreshStats();
        return availableBytes;
    }
}
