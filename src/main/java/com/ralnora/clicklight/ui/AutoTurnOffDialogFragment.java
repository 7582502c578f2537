/*
 * Lets the user type a whole-number auto turn-off timeout, pre-filled from the
 * "originalTimeoutMin" argument, and hands the result to the host activity through
 * OnAutoTurnOffTimeoutSetListener. The Set button and the keyboard's Done action both go through
 * submitAutoTurnOffTimeout, so either path reports the same value. Done dismisses the dialog
 * itself, while AlertDialog closes it after the button. onCreateDialog must run before
 * onCreateView, since onCreateView uses the input field it stores.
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

public class AutoTurnOffDialogFragment extends AppCompatDialogFragment implements
        TextView.OnEditorActionListener {

    /**
     * Minutes as passed in the arguments; this value is reported unchanged when the field is empty
     * or exactly "0".
     */
    private int originalTimeout;
    private EditText timeoutInput;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog;

        // The caller must supply an arguments Bundle; a missing key reads as 0.
        originalTimeout = getArguments().getInt("originalTimeoutMin");
        alertDialog = new AlertDialog.Builder(getActivity());

        View view = View.inflate(getActivity(), R.layout.dialog_timeout, null);

        alertDialog
                .setTitle(getString(R.string.dialog_title_auto_turn_off))
                .setView(view)
                .setPositiveButton(getString(R.string.dialog_button_set),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                submitAutoTurnOffTimeout();
                            }
                        });

        timeoutInput = view.findViewById(R.id.editText_timeout);
        timeoutInput.setText(String.valueOf(originalTimeout));
        timeoutInput.setOnEditorActionListener(this);

        return alertDialog.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Focusing the field and requesting a visible soft input state opens the keyboard as soon
        // as the dialog appears.
        timeoutInput.requestFocus();
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    private void submitAutoTurnOffTimeout() {
        String newTimeoutString;
        // Starting from the original lets skipped input fall through, e.g. with an original of 20,
        // "15" reports 15 while "" or "0" reports 20.
        int newTimeout = originalTimeout;

        newTimeoutString = timeoutInput.getText().toString();
        // The host activity must implement OnAutoTurnOffTimeoutSetListener, since the result is
        // delivered through a cast of getActivity().
        if (newTimeoutString != null && !newTimeoutString.equals("")
                && !newTimeoutString.equals("0"))
            newTimeout = Integer.parseInt(newTimeoutString);
        ((OnAutoTurnOffTimeoutSetListener)AutoTurnOffDialogFragment.this
                .getActivity()).onAutoTurnOffTimeoutSet(newTimeout);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only IME_ACTION_DONE is consumed; other actions return false so the editor's default
        // handling still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            submitAutoTurnOffTimeout();
            dismiss();
            handled = true;
        }
        return handled;
    }

    public interface OnAutoTurnOffTimeoutSetListener {
        void onAutoTurnOffTimeoutSet(int timeout);
    }
}
