/*
 * Offers an upgrade. The positive button calls startPurchase on the host LightActivity, while the
 * negative button's listener is empty, so it only closes the dialog. The "automatic" argument
 * chooses which of two message strings is shown.
 */
package com.ralnora.clicklight.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralnora.clicklight.R;

public class UnlockDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String dialogMessage;
        AlertDialog.Builder alertDialog;

        // Defaults to false, so a caller that omits the key gets the generic message.
        boolean automatic = getArguments().getBoolean("automatic", false);

        //an automatic prompt shows its own message instead of the generic one
        dialogMessage = (automatic) ? getString(R.string.dialog_unlock_auto_message)
                : getString(R.string.dialog_unlock_message);

        alertDialog = new AlertDialog.Builder(getActivity());
        // The positive button's listener casts the host to LightActivity, so the dialog must be
        // shown from one.
        alertDialog.setTitle(getString(R.string.menu_unlock))
                .setMessage(dialogMessage)
                .setPositiveButton(getString(R.string.dialog_button_upgrade),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ((LightActivity)getActivity()).startPurchase();
                            }
                        })
                .setNegativeButton(getString(R.string.dialog_button_no_thanks),
                        new DialogInterface.OnClickListener() {
                            // An empty listener is enough to show the negative button, since
                            // AlertDialog closes itself after any of its buttons is pressed.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
        return alertDialog.create();
    }
}
