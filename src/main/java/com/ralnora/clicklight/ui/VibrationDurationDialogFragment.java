/*
 * Lets the user edit the vibration duration in seconds, pre-filled from the "originalDurationSec"
 * argument, and hands the value to the host activity through OnVibrationDurationSetListener. The
 * Set button and the keyboard's Done action both run submitVibrationDuration, which clamps the
 * entry before reporting. Done also dismisses the dialog itself. onCreateView focuses the field
 * stored by onCreateDialog, so the two must run in that order.
 */
package com.ralnora.clicklight.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnora.clicklight.R;

public class VibrationDurationDialogFragment extends AppCompatDialogFragment implements
        TextView.OnEditorActionListener {

    /**
     * Seconds as a float; String.valueOf shows it with a decimal point, e.g. 0.5f as "0.5" and 1f
     * as "1.0".
     */
    private float originalDuration;
    private EditText durationInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog;

        // The caller must supply an arguments Bundle; a missing key reads as 0.0.
        originalDuration = getArguments().getFloat("originalDurationSec");
        alertDialog = new AlertDialog.Builder(getActivity());

        View view = View.inflate(getActivity(), R.layout.dialog_vibration_duration, null);

        alertDialog
                .setTitle(getString(R.string.dialog_title_vibration_duration))
                .setView(view)
                .setPositiveButton(getString(R.string.dialog_button_set),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        submitVibrationDuration();
                    }
                });

        durationInput = view.findViewById(R.id.editText_vibration_duration);
        durationInput.setText(String.valueOf(originalDuration));
        durationInput.setOnEditorActionListener(this);

        return alertDialog.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Focusing the field and requesting a visible soft input state opens the keyboard as soon
        // as the dialog appears.
        durationInput.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Only empty text or text that is no number, such as ".", keeps the original; "0" is clamped
     * like any value to 0.1–2 s, e.g. 0 becomes 0.1 and 3 becomes 2. The host
     * activity must implement OnVibrationDurationSetListener.
     */
    private void submitVibrationDuration() {
        String newDurationString;
        // This default is also what a failed parse leaves in place before the clamp runs.
        float newDuration = originalDuration;

        newDurationString = durationInput.getText().toString();
        if (newDurationString != null && !newDurationString.equals("")) {
            try {
                newDuration = Float.parseFloat(newDurationString);
            } catch (NumberFormatException e) {
                // Not a number: the original stays
            }
            // The clamp sits inside the non-empty branch, so empty text reports the original as
            // is, even one outside 0.1–2 s. A non-numeric entry still reaches the clamp with the
            // original, e.g. an original of 5 reports 2.
            if (newDuration < 0.1) //min vibration duration is 0.1 seconds
                newDuration = 0.1f;
            else if (newDuration > 2) //max vibration duration is 2 seconds
                newDuration = 2;
        }
        ((OnVibrationDurationSetListener)VibrationDurationDialogFragment.this
                .getActivity()).onVibrationDurationSet(newDuration);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only IME_ACTION_DONE is consumed; other actions return false so the editor's default
        // handling still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            submitVibrationDuration();
            dismiss();
            handled = true;
        }
        return handled;
    }

    public interface OnVibrationDurationSetListener {
        void onVibrationDurationSet(float durationSec);
    }
}
