package jp.fenrinia.makapiku;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixvira.mmadlib.MMAdManager;
import com.ixvira.mmbannermanager.MMBannerManager;
import com.ixvira.mmnetworkutil.MMNetworkUtil;
import com.ixvira.mmokuilib.MMOKUIPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does Unity's part: starts the game as Android does (UnityTestBase), makes the calls a game script
 * makes, and prints what each returns and every message that reached Unity.
 * Run it with: mvn test -Dtest=UnityPlayerExample
 */
public class UnityPlayerExample extends UnityTestBase {
    @Test
    public void run() {
        System.out.println("MMNetworkUtil.status() = " + MMNetworkUtil.status());
        System.out.println("MMAdManager.isTablet() = " + MMAdManager.isTablet());
        System.out.println("MMBannerManager.getActualBannerSize(320, 50) = " + MMBannerManager.getActualBannerSize(320, 50));

        MMOKUIPlugin.showDatePicker("Done", "Cancel", 1990, 2030, "2000/01/15", "UIObj");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MMOKUIPlugin.showDatePicker(...), then Done");

        for (String message : unityMessages()) {
            System.out.println("to Unity: " + message);
        }
    }
}
