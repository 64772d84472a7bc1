package com.ixvira.mmhardwareutil;

import android.os.Build;
import android.os.StatFs;

public class MMHardWareUtil {
    private static String TAG = "MMOKHardWareUtil";
    private static int STATFS_OLD_VERSION = Build.VERSION_CODES.JELLY_BEAN_MR1;

    private static StatFs fileStat(String perth) {
        return new StatFs(perth);
    }

    private static long getFreeByte(String perth) {
        StatFs ss = fileStat(perth);
        // getFreeBytes and the other byte getters exist only from API 18, so this branch runs only
        // above STATFS_OLD_VERSION (JELLY_BEAN_MR1, API 17).
        if (Build.VERSION.SDK_INT > STATFS_OLD_VERSION) {
            return ss.getFreeBytes();
        } else {
            // Both factors are cast to long before multiplying, so block counts times block size
            // cannot overflow int; 1,000,000 blocks × 4096 is 4,096,000,000.
            return (long) ss.getFreeBlocks() * (long) ss.getBlockSize();
        }
    }

    private static long getAvailableByte(String perth) {
        StatFs ss = fileStat(perth);
        if (Build.VERSION.SDK_INT > STATFS_OLD_VERSION) {
            return ss.getAvailableBytes();
        } else {
            return (long) ss.getAvailableBlocks() * (long) ss.getBlockSize();
        }
    }

    private static long getUsedByte(String perth) {
        // Used is total minus free, not available, so blocks reserved for root do not count as
        // used.
        return getTotalByte(perth) - getFreeByte(perth);
    }

    private static long getTotalByte(String perth) {
        StatFs ss = fileStat(perth);
        if (Build.VERSION.SDK_INT > STATFS_OLD_VERSION) {
            return ss.getTotalBytes();
        } else {
            return (long) ss.getBlockCount() * (long) ss.getBlockSize();
        }
    }

    // bytes unit
    public static long totalSize(String perth) { return getTotalByte(perth); }

    public static long freeSize(String perth) { return getFreeByte(perth); }

    public static long usedSize(String perth) { return getUsedByte(perth); }

    // KB unit
    public static long totalSizeKB(String perth) { return getTotalByte(perth) / 1024; }

    /**
     * Integer division truncates, so 1,536 bytes gives 1 KB.
     */
    public static long freeSizeKB(String perth) { return getFreeByte(perth) / 1024; }

    public static long usedSizeKB(String perth) { return getUsedByte(perth) / 1024; }

    //% unit
    public static double freePercent(String perth) { return (double)getFreeByte(perth) / (double) getTotalByte(perth) * 100f; }

    /**
     * The division is done in double, so a zero total gives NaN or Infinity instead of throwing.
     */
    public static double usedPercent(String perth) { return (double)getUsedByte(perth) / (double) getTotalByte(perth) * 100f; }
}
