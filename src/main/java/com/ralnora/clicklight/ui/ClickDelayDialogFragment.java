/*
 * Lets the user edit the multi-click delay in seconds, pre-filled from "originalClickDelaySec",
 * and reports it to the host activity through OnClickDelaySetListener. The "clickCount" argument
 * picks both the range hint shown under the field and the clamp applied on submit. 2 means the
 * double-click range, and every other value gets the triple-click range. The Set button and the
 * keyboard's Done action share submitClickDelay. onCreateView relies on the input field stored by
 * onCreateDialog, so that call comes first.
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

public class ClickDelayDialogFragment extends AppCompatDialogFragment implements TextView.OnEditorActionListener {

    /**
     * Seconds; String.valueOf renders it with a decimal point, e.g. 1.5f shows as "1.5" and 1f as
     * "1.0".
     */
    private float originalClickDelay;
    private EditText timeoutInput;
    /**
     * Read from the arguments; a missing key gives 0, which takes the triple-click branch like any
     * value other than 2.
     */
    private int clickCount;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog;

        // The caller must supply an arguments Bundle, and a missing float key reads as 0.
        originalClickDelay = getArguments().getFloat("originalClickDelaySec");
        clickCount = getArguments().getInt("clickCount");
        alertDialog = new AlertDialog.Builder(getActivity());

        View view = View.inflate(getActivity(), R.layout.dialog_click_delay, null);

        alertDialog
                .setTitle(R.string.dialog_title_click_delay)
                .setView(view)
                .setPositiveButton(getString(R.string.dialog_button_set),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                submitClickDelay();
                            }
                        });

        timeoutInput = view.findViewById(R.id.editText_timeout);
        timeoutInput.setText(String.valueOf(originalClickDelay));
        timeoutInput.setOnEditorActionListener(this);

        ((TextView)view.findViewById(R.id.textView_click_delay_seconds_range)).setText((clickCount == 2)
                ? getString(R.string.dialog_textView_double_click_delay_range)
                : getString(R.string.dialog_textView_triple_click_delay_range));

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
    
    /**
     * Empty text, exactly "0" or text that is no number, such as ".", keeps the original delay.
     * Otherwise clickCount 2 clamps to 0.3–2 s and any other count to 1–3 s, e.g. 5 becomes 3 and,
     * for a double click, 0.1 becomes 0.3. The host activity must implement
     * OnClickDelaySetListener.
     */
    private void submitClickDelay() {
        String newClickDelayString;
        // This default is also what a failed parse leaves in place before the clamp runs.
        float newClickDelay = originalClickDelay;

        newClickDelayString = timeoutInput.getText().toString();
        if (newClickDelayString != null && !newClickDelayString.equals("")
                && !newClickDelayString.equals("0")) {
            try {
                // Float.parseFloat accepts surrounding whitespace and exponent forms, so input
                // such as " 1.5" or "1e0" counts as a number.
                newClickDelay = Float.parseFloat(newClickDelayString);
            } catch (NumberFormatException e) {
                // Not a number: the original stays
            }
            // Clamping runs after the parse whether or not it succeeded. A non-numeric entry
            // therefore clamps the original: an original of 0.1 with clickCount 2 reports 0.3.
            if (clickCount == 2) {
                if (newClickDelay > 2) //max double click delay is 2 seconds
                    newClickDelay = 2;
                else if (newClickDelay < 0.3) //min double click delay is 0.3 seconds
                    newClickDelay = 0.3f;
            } else {
                // Any clickCount other than 2 lands here, e.g. 0.5 becomes 1 while 2.5 passes
                // through unchanged.
                if (newClickDelay > 3) //max triple click delay is 3 seconds
                    newClickDelay = 3;
                else if (newClickDelay < 1) //min triple click delay is 1 second
                    newClickDelay = 1;
            }
        }
        ((OnClickDelaySetListener)ClickDelayDialogFragment.this
                .getActivity()).onClickDelaySet(newClickDelay);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only IME_ACTION_DONE is consumed; other actions return false so the editor's default
        // handling still runs.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            submitClickDelay();
            dismiss();
            handled = true;
        }
        return handled;
    }

    public interface OnClickDelaySetListener {
        void onClickDelaySet(float clickDelaySec);
    }
}
