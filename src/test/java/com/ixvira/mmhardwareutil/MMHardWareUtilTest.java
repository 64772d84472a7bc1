/*
 * Checks MMHardWareUtil's byte, kilobyte and percentage sizes for a path against a file system
 * whose block counts are set through Robolectric's ShadowStatFs.
 */
package com.ixvira.mmhardwareutil;

import static org.junit.Assert.assertEquals;

import jp.fenrinia.makapiku.UnityTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class MMHardWareUtilTest extends UnityTestBase {
    @Test
    public void sizesOfAPathsFileSystem() {
        // 1000 blocks of 4096 bytes, 250 of them free.
        ShadowStatFs.registerStats("/data", 1000, 250, 200);
        assertEquals(4096000L, MMHardWareUtil.totalSize("/data"));
        assertEquals(1024000L, MMHardWareUtil.freeSize("/data"));
        assertEquals(3072000L, MMHardWareUtil.usedSize("/data"));
        // Kilobytes are bytes / 1024, for example 4096000 / 1024 = 4000.
        assertEquals(4000L, MMHardWareUtil.totalSizeKB("/data"));
        assertEquals(1000L, MMHardWareUtil.freeSizeKB("/data"));
        assertEquals(3000L, MMHardWareUtil.usedSizeKB("/data"));
        // 250 / 1000 blocks gives 25 percent free, and 750 / 1000 gives 75 percent used.
        assertEquals(25.0, MMHardWareUtil.freePercent("/data"), 1e-9);
        assertEquals(75.0, MMHardWareUtil.usedPercent("/data"), 1e-9);
    }
}
