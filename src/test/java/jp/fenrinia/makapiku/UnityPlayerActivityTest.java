/*
 * Checks that the activity UnityTestBase builds runs under the app's package name and becomes
 * UnityPlayer.currentActivity once started.
 */
package jp.fenrinia.makapiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class UnityPlayerActivityTest extends UnityTestBase {
    @Test
    public void startsUnderTheAppsManifestAsTheCurrentActivity() {
        assertEquals("jp.fenrinia.makapiku", activity.getPackageName());
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
