/*
 * Shows a single-choice spinner dialog for a Unity caller and reports the chosen index to a named
 * Unity object. createInstance stores the options in the arguments Bundle, and onCreateDialog
 * builds a Spinner whose listener keeps selectedIndex current. Each of the two buttons passes a
 * code to sendMessage. sendMessage clears the plugin's shared isShowing flag and sends the index
 * under either the picked or the canceled method name.
 */
package com.ixvira.mmokuilib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.unity3d.player.UnityPlayer;

public class DrumPickerFragment extends DialogFragment
        implements AdapterView.OnItemClickListener
{
    private static String TAG = DrumPickerFragment.class.getSimpleName();
    private static final String KEY_DONE_TITLE = "doneTitle";
    private static final String KEY_CANCEL_TITLE = "cancelTitle";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_DEFAULT_INDEX = "defaultIndex";
    private static final String KEY_CALLBACK_OBJECT_NAME = "cbObjName";

    private static final String ON_DRUM_PICKED = "onMMDrumPickerPicked";
    private static final String ON_DRUM_CANCELED = "onMMDrumPickerCanceled";

    /**
     * This is the index last reported by the spinner listener, and both buttons send it; it stays
     * 0 until the listener runs.
     */
    private int selectedIndex;

    public static DrumPickerFragment createInstance(
            String doneTit,
            String cancelTit,
            String[] items,
            int defIndex,
            String cbObjName
    ) {
        DrumPickerFragment fragment = new DrumPickerFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DONE_TITLE, doneTit);
        args.putString(KEY_CANCEL_TITLE, cancelTit);
        args.putStringArray(KEY_ITEMS, items);
        args.putInt(KEY_DEFAULT_INDEX, defIndex);
        args.putString(KEY_CALLBACK_OBJECT_NAME, cbObjName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){ }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();
        final String doneTit = args.getString(KEY_DONE_TITLE);
        final String cancelTit = args.getString(KEY_CANCEL_TITLE);
        final String[] items = args.getStringArray(KEY_ITEMS);
        final int defIndex = args.getInt(KEY_DEFAULT_INDEX);

        // Each item string becomes one row, using the platform's single-choice list row layout.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.select_dialog_singlechoice, items);
        Spinner spinner = new Spinner(getActivity());
        spinner.setAdapter(adapter);
        spinner.setSelection(defIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // When nothing is selected, the spinner and the stored index both fall back to the
                // default, so the buttons send the default instead of a stale position.
                parent.setSelection(defIndex);
                selectedIndex = defIndex;
            }

        });

        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
        builder
                .setPositiveButton(doneTit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Code 1 reports a pick; any other code, here 0 from the negative button,
                        // reports a cancel.
                        sendMessage(1);
                    }
                })
                .setNegativeButton(cancelTit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendMessage(0);
                    }
                })
                .setView(spinner);
        // Back presses and taps outside do not close the dialog, so it ends through one of the two
        // buttons and sendMessage runs either way.
        setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void sendMessage(int dlgId) {
        String cbObjName = getArguments().getString(KEY_CALLBACK_OBJECT_NAME);
        // The flag is cleared before sending, so MMOKUIPlugin.showDialog can open a new dialog
        // even if the send below fails.
        MMOKUIPlugin.isShowing = false;
        try {
            if(dlgId==1)
                UnityPlayer.UnitySendMessage(cbObjName, ON_DRUM_PICKED, String.valueOf(selectedIndex));
            else
                UnityPlayer.UnitySendMessage(cbObjName, ON_DRUM_CANCELED, String.valueOf(selectedIndex));
        }
        catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "UnityPlayer couldn't load library. id = " + String.valueOf(dlgId));
        }
    }
}
