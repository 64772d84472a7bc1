/*
 * Robolectric tests of MMOKUIPlugin's three dialogs: yes/no, date picker and drum picker. Each
 * test shows a dialog and finds it as the latest AlertDialog after idling the main looper. It then
 * taps the dialog's buttons and checks the Unity messages that result. Back presses are expected
 * not to close the yes/no and drum dialogs, so only a button ends them.
 */
package com.ixvira.mmokuilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.Spinner;

import jp.fenrinia.makapiku.UnityTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;

public class MMOKUIPluginTest extends UnityTestBase {
    /**
     * Idles first because the dialog is shown through posted work; the cast also covers
     * DatePickerDialog, which is an AlertDialog.
     */
    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void tap(AlertDialog dialog, int button) {
        // performClick runs the button's listener, and the idle afterwards lets posted follow-up
        // work such as the dismissal run.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void yesNoDialogReportsItsButtonAndOpensOnlyOnceAtATime() {
        MMOKUIPlugin.showDialog("Title", "Save?", "Yes", "No", "UIObj");
        AlertDialog dialog = shown();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Save?", shadowOf(dialog).getMessage());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // While a dialog is up, a second showDialog is expected to leave the first in place rather
        // than open another.
        MMOKUIPlugin.showDialog("Other", "Other?", "Yes", "No", "UIObj");
        assertSame(dialog, shown());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Once a button closes it, showDialog opens again; the two taps give 1 for the positive
        // button and 0 for the negative.
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        MMOKUIPlugin.showDialog("Title", "Save?", "Yes", "No", "UIObj");
        tap(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("UIObj.onMMDialogClosed(1)", "UIObj.onMMDialogClosed(0)"), unityMessages());
    }

    @Test
    public void datePickerOpensOnTheDefaultDateWithinTheYears() {
        MMOKUIPlugin.showDatePicker("Done", "Cancel", 1990, 2030, "2000/01/15", "UIObj");
        DatePickerDialog dialog = (DatePickerDialog) shown();
        DatePicker picker = dialog.getDatePicker();
        // DatePicker months count from 0, so "2000/01/15" opens as 2000, 0, 15.
        assertEquals(Arrays.asList(2000, 0, 15), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(picker.getMinDate());
        // The range covers whole years: the minimum is 1 January 1990 (month 0) and the maximum 31
        // December 2030 (month 11).
        assertEquals(Arrays.asList(1990, 0, 1), Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
        c.setTimeInMillis(picker.getMaxDate());
        assertEquals(Arrays.asList(2030, 11, 31), Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));

        // updateDate(2001, 1, 3) is February 3, reported as "2001/02/03" with the month back to
        // 1-based and zero-padded.
        picker.updateDate(2001, 1, 3);
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        MMOKUIPlugin.showDatePicker("Done", "Cancel", 1990, 2030, "2000/01/15", "UIObj");
        // Cancel reports the default date passed in, not a picked one.
        tap(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("UIObj.onMMDatePicked(2001/02/03)", "UIObj.onMMDateCanceled(2000/01/15)"), unityMessages());
    }

    @Test
    public void drumPickerReportsTheSelectedIndex() {
        MMOKUIPlugin.showDrumPicker("Done", "Cancel", new String[] {"a", "b", "c"}, 1, "UIObj");
        AlertDialog dialog = shown();
        // The dialog's view is the Spinner itself, and its selection starts at the given index 1,
        // "b".
        Spinner spinner = (Spinner) shadowOf(dialog).getView();
        assertEquals(3, spinner.getCount());
        assertEquals("b", spinner.getSelectedItem());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        tap(dialog, DialogInterface.BUTTON_POSITIVE);

        MMOKUIPlugin.showDrumPicker("Done", "Cancel", new String[] {"a", "b", "c"}, 1, "UIObj");
        // Selecting index 2 and confirming should report 2; cancel on a fresh picker reports the
        // initial index 1.
        dialog = shown();
        ((Spinner) shadowOf(dialog).getView()).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        tap(dialog, DialogInterface.BUTTON_POSITIVE);

        MMOKUIPlugin.showDrumPicker("Done", "Cancel", new String[] {"a", "b", "c"}, 1, "UIObj");
        tap(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("UIObj.onMMDrumPickerPicked(1)", "UIObj.onMMDrumPickerPicked(2)",
                "UIObj.onMMDrumPickerCanceled(1)"), unityMessages());
    }
}
