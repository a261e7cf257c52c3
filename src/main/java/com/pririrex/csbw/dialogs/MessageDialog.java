/*
 * Shows a one-button message dialog whose text and button label come from the fragment arguments.
 * The button only closes the dialog, and no result is sent back to the caller.
 */
package com.pririrex.csbw.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pririrex.csbw.R;

public class MessageDialog extends DialogFragment {

    public static final String MESSAGE = "message";
    public static final String OK_TEXT = "okText";

    private static final String TAG = MessageDialog.class.getSimpleName();

    private Button mOk;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Activity activity = getActivity();

        String message = getArguments().getString(MESSAGE, null);
        // The button label falls back to the platform's standard OK text when the caller passes
        // none.
        String okText = getArguments().getString(OK_TEXT, getString(android.R.string.ok));

        View content = activity.getLayoutInflater().inflate(R.layout.dialog_message, null);
        mOk = content.findViewById(R.id.btnOk);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mOk.setText(okText);

        // The message is shown above the inflated view that holds the button.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(content)
                .create();
    }
}
