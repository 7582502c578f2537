/*
 * Shows up to five choice buttons and reports the tapped one to the host LightActivity through
 * onSpinnerChanged, passing back the "id" argument with a value mapped from the button. With id 1,
 * only two click-count labels show, and they map to 2 and 3. Any other id shows five
 * notification-priority labels; with id 2 these map in order to 2, 1, 0, -1 and -2. Every tap
 * dismisses the dialog after any report.
 */
package com.ralnora.clicklight.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;

import com.ralnora.clicklight.R;

public class FiveButtonChoiceDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button fifthChoiceButton;
        Button fourthChoiceButton;
        Button thirdChoiceButton;
        Button secondChoiceButton;
        Button firstChoiceButton;
        String[] strings;
        AlertDialog.Builder alertDialog;

        // Declared final so the click listeners below can capture it; a missing key reads as 0,
        // which takes the five-label branch.
        final int id = getArguments().getInt("id");
        View view = View.inflate(getActivity(), R.layout.dialog_five_button_choice, null);
        firstChoiceButton = view.findViewById(R.id.button_first_choice);
        secondChoiceButton = view.findViewById(R.id.button_second_choice);
        thirdChoiceButton = view.findViewById(R.id.button_third_choice);
        fourthChoiceButton = view.findViewById(R.id.button_fourth_choice);
        fifthChoiceButton = view.findViewById(R.id.button_fifth_choice);
        if (id == 1) {
            // Only the first two entries are read, so this array needs at least two items; the
            // priority array in the else branch needs at least five.
            strings = getResources().getStringArray(R.array.spinner_click_count);
            firstChoiceButton.setText(strings[0]);
            secondChoiceButton.setText(strings[1]);
            // GONE rather than INVISIBLE, so the unused buttons take no room in the layout.
            thirdChoiceButton.setVisibility(View.GONE);
            fourthChoiceButton.setVisibility(View.GONE);
            fifthChoiceButton.setVisibility(View.GONE);
        } else {
            strings = getResources().getStringArray(R.array.spinner_notification_priority);
            firstChoiceButton.setText(strings[0]);
            secondChoiceButton.setText(strings[1]);
            thirdChoiceButton.setText(strings[2]);
            fourthChoiceButton.setText(strings[3]);
            fifthChoiceButton.setText(strings[4]);
        }
        // The first button reports 2 for both choice sets.
        firstChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LightActivity)getActivity()).onSpinnerChanged(id, 2);
                dismiss();
            }
        });
        secondChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second button means 3 for the click-count choice but 1 for priorities, e.g.
                // id 1 sends (1, 3) and id 2 sends (2, 1).
                if (id == 1)
                    ((LightActivity)getActivity()).onSpinnerChanged(id, 3);
                else
                    ((LightActivity)getActivity()).onSpinnerChanged(id, 1);
                dismiss();
            }
        });
        thirdChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id check lets the third to fifth buttons report only for id 2; for any other
                // id they just dismiss.
                if (id == 2)
                    ((LightActivity)getActivity()).onSpinnerChanged(id, 0);
                dismiss();
            }
        });
        fourthChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == 2)
                    ((LightActivity)getActivity()).onSpinnerChanged(id, -1);
                dismiss();
            }
        });
        fifthChoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == 2)
                    ((LightActivity)getActivity()).onSpinnerChanged(id, -2);
                dismiss();
            }
        });

        alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);
        return alertDialog.create();
    }
}
