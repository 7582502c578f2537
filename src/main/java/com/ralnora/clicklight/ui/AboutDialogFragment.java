/*
 * Builds the about dialog from a custom layout. The version line is filled from one string
 * resource formatted with another. Tapping the email text asks the host activity to contact
 * support. The privacy-policy text gets link handling so its links respond to taps.
 */
package com.ralnora.clicklight.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ralnora.clicklight.R;

public class AboutDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder alertDialog;

        // The view is inflated with a null parent because the AlertDialog builder, not a
        // container, hosts it.
        View view = View.inflate(getActivity(), R.layout.dialog_about, null);
        ((TextView)view.findViewById(R.id.textView_version)).setText(getString(R.string
                .dialog_about_version, getString(R.string.dialog_about_version_number)));
        // The cast requires the host activity to be a LightActivity, or a tap on the email text
        // fails with a ClassCastException.
        view.findViewById(R.id.textView_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LightActivity)getActivity()).contactSupport();
            }
        });
        ((TextView)view.findViewById(R.id.textView_privacy_policy)).setMovementMethod
                (LinkMovementMethod.getInstance());

        alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);
        return alertDialog.create();
    }
}
