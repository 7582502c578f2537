/*
 * Shows one of three warnings chosen by the "id" argument: 2 the proximity warning, 3 the
 * camera-permission explanation, and any other id the long-timeout warning. For ids 1 and 2, each
 * toggle of the checkbox writes the matching show-again flag into the "settings" preferences. For
 * id 3, the checkbox is hidden and the host LightActivity's permissionRequested flag stays true
 * from creation until onDismiss clears it. OK requests the camera permission only for id 3.
 */
package com.ralnora.clicklight.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.CheckBox;

import com.ralnora.clicklight.R;

public class WarningDialogFragment extends AppCompatDialogFragment {

    /**
     * Kept in a field so the checkbox listener, the OK listener and onDismiss, which all run
     * later, read the same id.
     */
    private int dialogId;
    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog;

        dialogId = getArguments().getInt("id");
        View view = View.inflate(getActivity(), R.layout.dialog_warning, null);
        CheckBox doNotShowAgain = view.findViewById(R.id.checkBox_do_not_show_again);
        // The long-timeout message is the fallback, so any id other than 2 or 3 shows it.
        int message = R.string.dialog_warning_long_timeout;

        if (dialogId == 3) {
            doNotShowAgain.setVisibility(View.GONE);
            ((LightActivity) getActivity()).permissionRequested = true;
        } else {
            // Each toggle commits at once and stores the inverse of the checkbox: checked saves
            // false, unchecked saves true.
            doNotShowAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preferences are fetched inside the click, so settings and settingsEditor
                    // stay null until the first toggle.
                    settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    settingsEditor = settings.edit();
                    if (dialogId == 1)
                        settingsEditor.putBoolean("warnLongTimeout", !doNotShowAgain
                                .isChecked()).commit();
                    else if (dialogId == 2)
                        settingsEditor.putBoolean("warnProximity", !doNotShowAgain.isChecked())
                                .commit();
                }
            });
        }
        if (dialogId == 2)
            message = R.string.dialog_warning_proximity;
        else if (dialogId == 3)
            message = R.string.dialog_message_camera_permission;
        alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog
                .setTitle(R.string.dialog_warning_title)
                .setView(view)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Requested from the activity, so the result comes back to it with request
                        // code 123; this fragment is dismissed by then.
                        if (dialogId == 3) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CAMERA}, 123);
                        }
                    }
                });
        return alertDialog.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing here pairs with the set in onCreateDialog, so the flag is true only while the
        // camera-permission dialog is up.
        if (dialogId == 3)
            ((LightActivity) getActivity()).permissionRequested = false;
    }
}
