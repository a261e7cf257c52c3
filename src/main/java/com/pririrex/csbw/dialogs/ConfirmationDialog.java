/*
 * Shows a message with OK, Cancel and an optional neutral button, and reports the pressed button
 * to the parent fragment or activity together with a request code and a serializable payload from
 * the arguments. OK goes through ConfirmationDialogListener. Cancel and neutral reach only a host
 * that implements ConfirmationDialogListenerExt. Every button dismisses the dialog, whether or not
 * a callback is made.
 */
package com.pririrex.csbw.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pririrex.csbw.R;

public class ConfirmationDialog extends DialogFragment {

    private static final String TAG = ConfirmationDialog.class.getSimpleName();

    public static final String REQUEST_CODE = "requestCode";
    public static final String MESSAGE      = "message";
    public static final String OBJECT       = "object";
    public static final String OK_TEXT      = "okText";
    public static final String CANCEL_TEXT  = "cancelText";
    public static final String NEUTRAL_TEXT  = "neutralText";

    private Button                      mOk;
    private Button                      mCancel;
    private Button                      mNeutral;
    private ConfirmationDialogListener  mListener;
    /**
     * Set only when some host implements the extended interface; otherwise it stays null, and
     * Cancel and neutral presses just close the dialog.
     */
    private ConfirmationDialogListenerExt  mListenerExt;

    public interface ConfirmationDialogListener {
        void onConfirmationDialogOk(int requestCode, Object obj);
    }

    public interface ConfirmationDialogListenerExt extends ConfirmationDialogListener{
        void onConfirmationDialogCancel(int requestCode, Object obj);
        void onConfirmationDialogNeutral(int requestCode, Object obj);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();

        try {
            // If this cast throws, the extended-listener lookup below is skipped too, so both
            // listeners stay null.
            mListener = getParentFragment() != null && getParentFragment() instanceof ConfirmationDialogListener
                    ? (ConfirmationDialogListener)getParentFragment()
                    : (ConfirmationDialogListener)activity;
            // Chosen with instanceof checks, so this lookup never throws. It can pick a different
            // host than mListener: a parent fragment implementing only the base interface plus an
            // activity implementing the extended one splits the callbacks between them.
            if (getParentFragment() != null && getParentFragment() instanceof ConfirmationDialogListenerExt) {
                mListenerExt = (ConfirmationDialogListenerExt) getParentFragment();
            } else if (activity instanceof ConfirmationDialogListenerExt) {
                mListenerExt = (ConfirmationDialogListenerExt) activity;
            }

        } catch (ClassCastException e) {
            Log.w(TAG, String.format("%s not implement %s", activity.toString(), ConfirmationDialogListener.class.getSimpleName()));
        }

        final int    requestCode    = getArguments().getInt(REQUEST_CODE, 0);
        final String message        = getArguments().getString(MESSAGE, null);
        // The payload is handed back unchanged in every callback so the host can tell what was
        // confirmed; it is null when absent.
        final Object object         = getArguments().getSerializable(OBJECT);
        // Button labels fall back to the platform's OK and Cancel strings. The neutral label has
        // no fallback, and null means no neutral button is set up.
        final String okText         = getArguments().getString(OK_TEXT, getString(android.R.string.ok));
        final String cancelText     = getArguments().getString(CANCEL_TEXT, getString(android.R.string.cancel));
        final String neutralText     = getArguments().getString(NEUTRAL_TEXT, null);

        @SuppressLint("InflateParams")
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_confirmation, null);

        mOk                     = view.findViewById(R.id.btnOk);
        mCancel                 = view.findViewById(R.id.btnCancel);
        mNeutral               = view.findViewById(R.id.btnNeutral);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default request code 0, or any lower value, suppresses the callback while
                // still closing the dialog.
                if (null != mListener && requestCode > 0) {
                    mListener.onConfirmationDialogOk(requestCode, object);
                }

                dismiss();
            }
        });
        mOk.setText(okText);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListenerExt && requestCode > 0) {
                    mListenerExt.onConfirmationDialogCancel(requestCode, object);
                }

                dismiss();
            }
        });
        mCancel.setText(cancelText);

        // Without neutral text the button gets no click handler and keeps whatever visibility the
        // layout gives it.
        if (neutralText != null) {
            mNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListenerExt && requestCode > 0) {
                        mListenerExt.onConfirmationDialogNeutral(requestCode, object);
                    }

                    dismiss();
                }
            });
            mNeutral.setText(neutralText);
            mNeutral.setVisibility(View.VISIBLE);
        }
        return new AlertDialog
                .Builder(activity)
                .setMessage(message)
                .setView(view)
                .create();
    }

}
