/*
 * Shows a color picker preset to a color from the arguments and reports the choice to a listener
 * found on the parent fragment or, failing that, the activity. OK sends the picked color, Reset
 * sends 0 and Cancel sends nothing; all three buttons dismiss the dialog.
 */
package com.pririrex.csbw.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pririrex.csbw.R;
import com.rarepebble.colorpicker.ColorPickerView;

public class ColorDialog extends DialogFragment {

    private static final String TAG = ColorDialog.class.getSimpleName();

    public static final String REQUEST_CODE = "requestCode";
    public static final String COLOR        = "color";
    public static final String RESETABLE    = "resetable";

    private ColorPickerView             mColorPicker;
    private Button                      mOk;
    private Button                      mCancel;
    private Button                      mReset;
    /**
     * Null when neither host implements ColorDialogListener; the buttons then only close the
     * dialog.
     */
    private ColorDialogListener         mListener;

    public interface ColorDialogListener {
        void onColorDialogOk(int requestCode, int color);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();

        try {
            mListener = getParentFragment() != null && getParentFragment() instanceof ColorDialogListener
                    ? (ColorDialogListener)getParentFragment()
                    : (ColorDialogListener)activity;

        } catch (ClassCastException e) {
            Log.w(TAG, String.format("%s not implement %s", activity.toString(), ColorDialogListener.class.getSimpleName()));
        }

        // Defaults are request code 0, white and no reset button. With a request code of 0 or
        // below no callback is made, so callers need to pass a positive code.
        final int requestCode   = getArguments().getInt(REQUEST_CODE, 0);
        final int color         = getArguments().getInt(COLOR, Color.WHITE);
        final boolean resetable = getArguments().getBoolean(RESETABLE, false);

        @SuppressLint("InflateParams")
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_color, null);

        mColorPicker            = view.findViewById(R.id.colorPicker);
        mOk                     = view.findViewById(R.id.btnOk);
        mCancel                 = view.findViewById(R.id.btnCancel);
        mReset                  = view.findViewById(R.id.btnReset);

        // Preloading the picker means pressing OK without any change returns the passed-in color.
        mColorPicker.setColor(color);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener && requestCode > 0) {
                    mListener.onColorDialogOk(requestCode, mColorPicker.getColor());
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

        mReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener && requestCode > 0) {
                    // Reports the value 0, Color.TRANSPARENT as an ARGB int, instead of the
                    // picker's current color.
                    mListener.onColorDialogOk(requestCode, 0);
                }

                dismiss();
            }
        });

        // The reset button is shown only when the caller set RESETABLE to true.
        mReset.setVisibility(resetable ? View.VISIBLE : View.GONE);

        return new AlertDialog
                .Builder(activity)
                .setView(view)
                .create();
    }

}
