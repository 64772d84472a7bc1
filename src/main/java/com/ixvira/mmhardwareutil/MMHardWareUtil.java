/*
 * Reports the size of the file system holding a given path in bytes, kilobytes or percent,
 * building a fresh StatFs for each query. Every public method funnels into the total, free or used
 * helper. Each helper chooses, by the running API level, between the byte-level StatFs calls and
 * block count times block size.
 */
package com.ixvira.mmhardwareutil;

import android.os.Build;
import android.os.StatFs;

public class MMHardWareUtil {
    private static String TAG = "MMOKHardWareUtil";
    /**
     * The byte-level StatFs getters are used only above this level, so from API 18 on; at this
     * level and below, the block-based branch runs.
     */
    private static int STATFS_OLD_VERSION = Build.VERSION_CODES.JELLY_BEAN_MR1;

    private static StatFs fileStat(String path) {
        return new StatFs(path);
    }

    private static long getFreeByte(String path) {
        StatFs ss = fileStat(path);
        if (Build.VERSION.SDK_INT > STATFS_OLD_VERSION) {
            return ss.getFreeBytes();
        } else {
            // The block count is cast to long before multiplying, so block counts times block size
            // cannot overflow int; 1,000,000 blocks × 4096 is 4,096,000,000.
            return (long) ss.getFreeBlocks() * ss.getBlockSize();
        }
    }

    private static long getAvailableByte(String path) {
        StatFs ss = fileStat(path);
        if (Build.VERSION.SDK_INT > STATFS_OLD_VERSION) {
            return ss.getAvailableBytes();
        } else {
            return (long) ss.getAvailableBlocks() * ss.getBlockSize();
        }
    }

    private static long getUsedByte(String path) {
        // Used is total minus free from two separate StatFs reads, so blocks that are reserved but
        // counted as free do not count as used.
        return getTotalByte(path) - getFreeByte(path);
    }

    private static long getTotalByte(String path) {
        StatFs ss = fileStat(path);
        if (Build.VERSION.SDK_INT > STATFS_OLD_VERSION) {
            return ss.getTotalBytes();
        } else {
            return (long) ss.getBlockCount() * ss.getBlockSize();
        }
    }

    // bytes unit
    public static long totalSize(String path) { return getTotalByte(path); }

    public static long freeSize(String path) { return getFreeByte(path); }

    public static long usedSize(String path) { return getUsedByte(path); }

    // KB unit
    public static long totalSizeKB(String path) { return getTotalByte(path) / 1024; }

    public static long freeSizeKB(String path) { return getFreeByte(path) / 1024; }

    public static long usedSizeKB(String path) { return getUsedByte(path) / 1024; }

    //% unit
    public static double freePercent(String path) { return (double)getFreeByte(path) / getTotalByte(path) * 100f; }

    public static double usedPercent(String path) { return (double)getUsedByte(path) / getTotalByte(path) * 100f; }
}
