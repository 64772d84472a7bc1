/*
 * Shows a yes/no confirmation dialog for Unity and reports the choice back. createInstance packs
 * the titles, the message and the Unity callback object name into the fragment's arguments.
 * onCreateDialog reads them back to build an AlertDialog that neither back press nor an outside
 * tap can dismiss. Either button runs sendMessage, which clears MMOKUIPlugin.isShowing and then
 * sends the button's number as a string to the callback object.
 */
package com.ixvira.mmokuilib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Yes/no dialog that reports to the Unity object named by cbObjName. Yes sends "1" and No sends
 * "0" to onMMDialogClosed.
 */
public class MMDialogFragment extends DialogFragment {
    private static String TAG = MMDialogFragment.class.getSimpleName();
    private static final String KEY_DONE_TITLE = "doneTitle";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_YES_TITLE = "yesTitle";
    private static final String KEY_NO_TITLE = "noTitle";
    private static final String KEY_CALLBACK_OBJECT_NAME = "cbObjName";

    private static final String ON_DIALOG_CLOSED = "onMMDialogClosed";

    /**
     * Arguments go in a Bundle rather than in fields because the framework keeps a fragment's
     * arguments when it recreates the fragment. onCreateDialog and sendMessage both read their
     * values back from there.
     */
    public static MMDialogFragment createInstance(
            String doneTit,
            String desc,
            String yesTit,
            String noTit,
            String cbObjName
    ) {
        MMDialogFragment fragment = new MMDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DONE_TITLE, doneTit);
        args.putString(KEY_DESCRIPTION, desc);
        args.putString(KEY_YES_TITLE, yesTit);
        args.putString(KEY_NO_TITLE, noTit);
        args.putString(KEY_CALLBACK_OBJECT_NAME, cbObjName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(args.getString(KEY_DONE_TITLE))
                .setMessage(args.getString(KEY_DESCRIPTION))
                .setPositiveButton(args.getString(KEY_YES_TITLE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendMessage(1);
                    }
                })
                .setNegativeButton(args.getString(KEY_NO_TITLE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendMessage(0);
                    }
                });
        // Only the two buttons close the dialog, so isShowing is always cleared.
        setCancelable(false);
        Dialog dialog = builder.create();
        // Together with setCancelable(false) above, this stops a tap outside the dialog from
        // closing it without a button, which would leave no message sent to Unity.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void sendMessage(int dlgId) {
        String cbObjName = getArguments().getString(KEY_CALLBACK_OBJECT_NAME);
        // isShowing is cleared before the send, so it is false even when the send below fails.
        MMOKUIPlugin.isShowing = false;
        try {
            UnityPlayer.UnitySendMessage(cbObjName, ON_DIALOG_CLOSED, String.valueOf(dlgId));
        }
        catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "UnityPlayer couldn't load library. id = " + String.valueOf(dlgId));
        }
    }
}
