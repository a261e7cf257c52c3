/*
 * Shows a dialog for entering or editing a single name, prefilled from the arguments, and reports
 * the text to a listener when OK is pressed. onCreateDialog finds the listener, reads the request
 * code, title and starting name, and wires a watcher that keeps OK disabled while the field is
 * empty. It then builds the AlertDialog around the inflated layout. Both buttons close the dialog,
 * but only OK reports, and only when a listener was found and the request code is positive.
 */
package com.pririrex.csbw.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.Defaults;
import com.pririrex.csbw.classes.Utils;

public class NameDialog extends DialogFragment {

    public interface NameDialogListener {
        /**
         * requestCode is the value passed in the arguments, which lets a caller tell several name
         * dialogs apart.
         */
        void onNameDialogOk(int requestCode, String name);
    }

    public static final String REQUEST_CODE = "requestCode";
    public static final String TITLE = "title";
    public static final String NAME  = "name";

    private static final String TAG = NameDialog.class.getSimpleName();

    private EditText mName;
    private Button mCancel;
    private Button mOk;

    private NameDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Activity activity = getActivity();
        try {
            // A parent fragment that implements the listener is used first, otherwise the
            // activity. A failed cast is only logged, which leaves mListener null.
            if(getParentFragment() != null && getParentFragment() instanceof NameDialogListener)
                mListener = (NameDialogListener) getParentFragment();
            else
                mListener = (NameDialogListener) activity;
        }
        catch (ClassCastException e){
            Log.w(TAG, String.format("%s not implement NameDialogListener", activity.toString()));
        }
        // Without a request code the value is 0, which turns the OK callback off.
        final int requestCode = getArguments().getInt(REQUEST_CODE, 0);
        String title = getArguments().getString(TITLE, null);
        String name = getArguments().getString(NAME, null);

        View content = activity.getLayoutInflater().inflate(R.layout.dialog_name, null);
        mName = content.findViewById(R.id.etName);
        mOk = content.findViewById(R.id.btnOk);
        mCancel = content.findViewById(R.id.btnCancel);
        // The watcher is registered before the starting name is set, so setText below already runs
        // it for a non-null name. The explicit setEnabled covers the null case, where setText is
        // never called.
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mOk.setEnabled(s != null && s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mOk.setEnabled(name != null && !name.isEmpty());
        if(name != null)
            mName.setText(name);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null && requestCode > 0) {
                    // The name is sent exactly as typed, without trimming, so a name made only of
                    // spaces still passes.
                    mListener.onNameDialogOk(requestCode, mName.getText().toString());
                }
                dismiss();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Utils.hideShowKeyboardDelayed(mName, Defaults.SHOW_HIDE_KEYBOARD_DELAY, true);
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .create();
    }
}
