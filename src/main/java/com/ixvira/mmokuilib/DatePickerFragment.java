/*
 * Shows a spinner-style date picker dialog for a Unity caller and reports the outcome to a named
 * Unity object as a "yyyy/MM/dd" string. createInstance packs every setting into the fragment's
 * arguments Bundle. onCreateDialog reads them back to build the dialog and limit it to whole
 * years. onDateSet or onCancel then hands a method name and a date to sendMessage.
 */
package com.ixvira.mmokuilib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    private static String TAG = DatePickerFragment.class.getSimpleName();
    private static final String KEY_DONE_TITLE = "doneTitle";
    private static final String KEY_CANCEL_TITLE = "cancelTitle";
    private static final String KEY_MIN_YEAR = "minYear";
    private static final String KEY_MAX_YEAR = "maxYear";
    private static final String KEY_DEFAULT_DATE = "defaultDate";
    private static final String KEY_CALLBACK_OBJECT_NAME = "cbObjName";

    private static final String ON_DATE_PICKED = "onMMDatePicked";
    private static final String ON_DATE_CANCELED = "onMMDateCanceled";

    /**
     * Settings go into the arguments Bundle rather than fields, so the framework can restore them
     * if it recreates the fragment.
     */
    public static DatePickerFragment createInstance(
            String doneTit,
            String cancelTit,
            int minY,
            int maxY,
            String defDate,
            String cbObjName
    ) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DONE_TITLE, doneTit);
        args.putString(KEY_CANCEL_TITLE, cancelTit);
        args.putInt(KEY_MIN_YEAR, minY);
        args.putInt(KEY_MAX_YEAR, maxY);
        args.putString(KEY_DEFAULT_DATE, defDate);
        args.putString(KEY_CALLBACK_OBJECT_NAME, cbObjName);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Default date is given as "yyyy/MM/dd"
        final Bundle args = getArguments();
        final String doneTit = args.getString(KEY_DONE_TITLE);
        final String cancelTit = args.getString(KEY_CANCEL_TITLE);
        final int minY = args.getInt(KEY_MIN_YEAR);
        final int maxY = args.getInt(KEY_MAX_YEAR);
        final String defDate = args.getString(KEY_DEFAULT_DATE);
        // Parsing is by fixed position: "2020/03/15" gives year 2020, month 2 (Calendar months
        // start at 0) and day 15; a shorter or non-numeric string throws here.
        final int defY = Integer.parseInt(defDate.substring(0,4));
        final int defM = Integer.parseInt(defDate.substring(5,7)) - 1;
        final int defD = Integer.parseInt(defDate.substring(8,10));
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, defY, defM, defD);
        // Both buttons keep the dialog itself as their listener, so only the titles change and the
        // dialog's own click handling still decides between reporting the date and canceling.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneTit, dialog);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelTit, dialog);

        final Calendar cl = Calendar.getInstance();
        final DatePicker dp = dialog.getDatePicker();
        dp.setCalendarViewShown(false);
        dp.setSpinnersShown(true);
        // With minY 1990 and maxY 2030, the picker spans 1 January 1990 to 31 December 2030.
        cl.set(minY,Calendar.JANUARY,1,0,0,0);
        dp.setMinDate(cl.getTimeInMillis());
        cl.set(maxY,Calendar.DECEMBER,31,0,0,0);
        dp.setMaxDate(cl.getTimeInMillis());
        Log.v(TAG, "minDate: " + new Date(dp.getMinDate()).toString());
        Log.v(TAG, "maxDate: " + new Date(dp.getMaxDate()).toString());

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // The month is zero-based both here and in the picker, so (2021, 0, 5) formats as
        // "2021/01/05".
        c.set(year,month,day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateStr = sdf.format(c.getTime());
        sendMessage(ON_DATE_PICKED, dateStr);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel sends back the default string exactly as it was passed in, so the receiver gets
        // the date it supplied.
        String dateStr = getArguments().getString(KEY_DEFAULT_DATE);
        super.onCancel(dialog);
        sendMessage(ON_DATE_CANCELED, dateStr); }

    private void sendMessage(String methodName, String message) {
        String cbObjName = getArguments().getString(KEY_CALLBACK_OBJECT_NAME);
        try {
            // The message goes to the Unity object named at creation. If the Unity native library
            // is not loaded, the call throws UnsatisfiedLinkError, which is only logged, so no
            // result arrives.
            UnityPlayer.UnitySendMessage(cbObjName, methodName, message);
        }
        catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "UnityPlayer couldn't load library." + "args-> " + methodName + " " + message);
        }
    }
}
