/*
 * Static entry points that Unity calls to open a generic dialog, a date picker or a drum picker on
 * an activity. Each one builds the matching fragment through its createInstance and shows it
 * through the activity's fragment manager under a fixed tag. The overloads without an activity use
 * UnityPlayer.currentActivity.
 */
package com.ixvira.mmokuilib;

import android.app.Activity;
import android.app.DialogFragment;

import com.unity3d.player.UnityPlayer;

public class MMOKUIPlugin {
    /**
     * Set by showDialog and cleared in DrumPickerFragment.sendMessage. While it is true,
     * showDialog returns without showing anything; the picker methods open without checking it.
     */
    static boolean isShowing = false;

    public static void showDialog(String doneTit, String desc, String yesTit, String noTit, String cbObjName){
        showDialog(UnityPlayer.currentActivity,doneTit,desc,yesTit,noTit,cbObjName);
    }

    public static void showDialog(Activity activity, String doneTit, String desc, String yesTit, String noTit, String cbObjName) {
        if(isShowing)return;
        // The flag is set before the fragment is shown, so a second call that arrives in between
        // is ignored.
        isShowing = true;
        DialogFragment newFragment = MMDialogFragment.createInstance(doneTit,desc,yesTit,noTit,cbObjName);
        newFragment.show(activity.getFragmentManager(), "showDialog");
    }

    public static void showDatePicker(String doneTit, String cancelTit, int minY, int maxY, String defDate, String cbObjName){
        showDatePicker(UnityPlayer.currentActivity,doneTit,cancelTit,minY,maxY,defDate,cbObjName);
    }

    public static void showDatePicker(Activity activity, String doneTit, String cancelTit, int minY, int maxY, String defDate, String cbObjName) {
        DatePickerFragment newFragment = DatePickerFragment.createInstance(doneTit,cancelTit, minY, maxY, defDate,cbObjName);
        newFragment.show(activity.getFragmentManager(), "showDatePicker");
    }

    public static void showDrumPicker(String doneTit, String cancelTit, String[] items, int defIndex, String cbObjName) {
        showDrumPicker(UnityPlayer.currentActivity,doneTit,cancelTit, items, defIndex, cbObjName);
    }

    public static void showDrumPicker(Activity activity, String doneTit, String cancelTit, String[] items, int defIndex, String cbObjName){
        DrumPickerFragment newFragment = DrumPickerFragment.createInstance(doneTit,cancelTit, items, defIndex, cbObjName);
        newFragment.show(activity.getFragmentManager(), "showDrumPicker");
    }
}
