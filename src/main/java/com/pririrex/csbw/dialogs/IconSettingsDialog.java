/*
 * Shows a dialog for editing an item's icon and display scale, plus its title and URL when the
 * arguments ask for them. onCreateDialog reads every starting value from the fragment arguments,
 * builds the views and wires their listeners. Tapping the icon starts an image picker through
 * showIconChooser, whose result arrives in onActivityResult and replaces the preview. The fields
 * mBitmap, mIconChanged and mIconPath are shared by these steps, and the OK handler uses them to
 * save a newly chosen icon before it reports the edited values and closes.
 */
package com.pririrex.csbw.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.Utils;

import java.io.IOException;
import java.io.InputStream;

public class IconSettingsDialog extends DialogFragment {

    public interface IconSettingsDialogListener {
        /**
         * Called only when a listener was found and the request code is above zero. name is null
         * when the title panel is hidden, scale is the seek bar progress plus 50, and icon is the
         * bitmap on screen, which is either the one passed in or a newly picked one.
         */
        void onIconSettingsDialogOk(int requestCode, String id, String name, int scale, String url, String iconPath, Bitmap icon);
    }

    /**
     * These keys are read in onCreateDialog straight from getArguments(), so the caller must set
     * an arguments Bundle before the dialog is shown.
     */
    public static final String REQUEST_CODE = "requestCode";
    public static final String DIALOG_TITLE = "dialogTitle";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String ICON  = "icon";
    public static final String ICON_PATH  = "iconPath";
    public static final String SCALE  = "scale";
    public static final String URL = "url";
    public static final String URL_HINT = "urlHint";
    public static final String HAS_TITLE = "hasTitle";
    public static final String HAS_URL = "hasUrl";

    /**
     * Request code for the image picker; onActivityResult handles only results that carry this
     * code and passes all others to the superclass.
     */
    public static final int CHOOSE_ICON = 1001;
    private static final String TAG = IconSettingsDialog.class.getSimpleName();

    private ImageView mRemove;
    private ImageView mIcon;
    private TextView mScaleText;
    private SeekBar mScaleValue;
    private View mTitlePanel;
    private EditText mTitleEdit;
    private View mUrlPanel;
    private EditText mUrlEdit;
    private TextView mUrlHint;
    private Button mCancel;
    private Button mOk;
    /**
     * Starts as the argument bitmap and is replaced by each pick that decodes successfully.
     */
    private Bitmap mBitmap;
    /**
     * Comes from the arguments and is replaced with icon_<id>.png only when OK saves a newly
     * picked image.
     */
    private String mIconPath;
    /**
     * The argument bitmap, kept so the remove button can restore it.
     */
    private Bitmap mDefaultBitmap;
    private String mId;
    /**
     * Set to true only after a picked image decodes; OK writes a file only when it is true.
     */
    private boolean mIconChanged;

    private IconSettingsDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Activity activity = getActivity();
        try {
            // A parent fragment that implements the listener is preferred, otherwise the host
            // activity is cast. If that cast fails, the warning is logged and mListener stays
            // null, so OK closes the dialog without reporting anything.
            if(getParentFragment() != null && getParentFragment() instanceof IconSettingsDialogListener)
                mListener = (IconSettingsDialogListener) getParentFragment();
            else
                mListener = (IconSettingsDialogListener) activity;
        }
        catch (ClassCastException e){
            Log.w(TAG, String.format("%s not implement IconSettingsDialogListener", activity.toString()));
        }
        // A missing code reads as 0, which turns the OK callback off.
        final int requestCode = getArguments().getInt(REQUEST_CODE, 0);

        String dialogTitle = getArguments().getString(DIALOG_TITLE, null);

        mId = getArguments().getString(ID, null);
        String title = getArguments().getString(TITLE, null);
        mIconPath = getArguments().getString(ICON_PATH);
        // Both fields start from the same argument bitmap, which is null if none was passed.
        mBitmap = mDefaultBitmap = getArguments().getParcelable(ICON);
        int scale = getArguments().getInt(SCALE, 100);
        String url = getArguments().getString(URL, null);
        String urlHint = getArguments().getString(URL_HINT, null);
        final boolean hasTitle = getArguments().getBoolean(HAS_TITLE, false);
        final boolean hasUrl = getArguments().getBoolean(HAS_URL, false);

        View content = activity.getLayoutInflater().inflate(R.layout.dialog_icon_settings, null);

        mRemove = content.findViewById(R.id.ivRemove);
        mIcon = content.findViewById(R.id.ivIcon);
        mScaleText = content.findViewById(R.id.tvScale);
        mScaleValue = content.findViewById(R.id.sbScale);
        mTitlePanel = content.findViewById(R.id.title);
        mTitleEdit = content.findViewById(R.id.etTitle);
        mUrlPanel = content.findViewById(R.id.url);
        mUrlEdit = content.findViewById(R.id.etUrl);
        mUrlHint = content.findViewById(R.id.tvUrlHint);
        mOk = content.findViewById(R.id.btnOk);
        mCancel = content.findViewById(R.id.btnCancel);

        mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing mIconChanged makes OK skip writing a file and report the incoming
                // mIconPath and icon unchanged.
                mRemove.setVisibility(View.GONE);
                mBitmap = mDefaultBitmap;
                mIcon.setImageBitmap(mBitmap);
                mIconChanged = false;
            }
        });
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconChooser();
            }
        });
        mIcon.setImageBitmap(mBitmap);
        // The label shows the argument scale as given, while the seek bar below is clamped. For
        // example, 120 sets progress 70, and 20 sets progress 0.
        mScaleText.setText(getString(R.string.scale_percent, scale));
        // Seek bar progress is the scale percentage minus 50
        mScaleValue.setProgress(Math.min(100, Math.max(0, scale-50)));

        mScaleValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 reads as 50 percent and progress 70 reads as 120 percent, the same
                // value OK reports.
                mScaleText.setText(getString(R.string.scale_percent, progress + 50));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // INVISIBLE keeps the panel's space in the layout, unlike GONE; a null title is shown as
        // an empty field.
        if(hasTitle){
            mTitlePanel.setVisibility(View.VISIBLE);
            if(title == null)
                title = "";
            mTitleEdit.setText(title);
        }
        else
            mTitlePanel.setVisibility(View.INVISIBLE);

        if(hasUrl) {
            mUrlPanel.setVisibility(View.VISIBLE);
            if(url != null) {
                mUrlEdit.setText(url);
            }
            // The watcher is added after the starting setText, so the starting URL does not fire
            // it; the enabled state for that URL is set separately below.
            mUrlEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // OK stays enabled only while the URL field holds at least one character.
                    mOk.setEnabled(s != null && s.length() > 0);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            if(urlHint != null) {
                // The hint is parsed as HTML, so any markup in it is rendered as formatted text.
                mUrlHint.setText(Html.fromHtml(urlHint));
                mUrlHint.setVisibility(View.VISIBLE);
            }
            mOk.setEnabled(url != null && !url.isEmpty());
        }
        else
            mUrlPanel.setVisibility(View.INVISIBLE);

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A newly picked image is saved under a name built from the id, so id "42" gives
                // icon_42.png, and a null id is formatted as the text null. That new name is then
                // reported as iconPath.
                if(mIconChanged) {
                    mIconPath = String.format("icon_%s.png", mId);
                    Utils.saveBitmapToPrivateFile(getContext(), mBitmap, mIconPath);
                }
                // The default request code of 0, or a missing listener, skips the callback; the
                // dialog closes either way.
                if(mListener != null && requestCode > 0) {
                    mListener.onIconSettingsDialogOk(
                            requestCode,
                            mId,
                            hasTitle ? mTitleEdit.getText().toString() : null,
                            mScaleValue.getProgress() + 50,
                            mUrlEdit.getText().toString(),
                            mIconPath,
                            mBitmap
                    );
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

        // The buttons are part of the inflated layout, so the AlertDialog supplies only the title
        // and the content view.
        return new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setView(content)
                .create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful pick carrying CHOOSE_ICON is handled here; a cancelled pick leaves the
        // current icon as it is.
        if (requestCode == CHOOSE_ICON && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            InputStream imageStream = null;
            try {
                imageStream = getContext().getContentResolver().openInputStream(selectedImage);
                if(imageStream != null) {
                    // The picked image is decoded with the drawer icon size in pixels as both the
                    // target width and the target height.
                    int size = getResources().getDimensionPixelSize(R.dimen.drawer_icon_size);
                    // The remove button appears only when there is an argument bitmap to go back
                    // to. It is shown as soon as the stream opens, before it is known whether
                    // decoding succeeds.
                    if(mDefaultBitmap != null)
                        mRemove.setVisibility(View.VISIBLE);
                    Bitmap bitmap = Utils.decodeSampledBitmapFromStream(imageStream, size, size);
                    // Only a successful decode updates the icon and the preview and marks the icon
                    // to be saved on OK.
                    if(bitmap != null) {
                        mBitmap = bitmap;
                        mIcon.setImageBitmap(mBitmap);
                        mIconChanged = true;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception while loading icon.", e);
            } finally {
                // The stream is closed whether decoding succeeded, returned null or threw an
                // IOException.
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while loading icon.", e);
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks for any openable image through a system chooser. Starting it from the fragment sends
     * the result back to this fragment's onActivityResult with CHOOSE_ICON.
     */
    private void showIconChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.choose_icon)),
                    CHOOSE_ICON
            );
        } catch (ActivityNotFoundException ex) {
            // If no app can handle the request, a short toast is shown and the icon stays
            // unchanged.
            Toast.makeText(getContext(),
                    getString(R.string.install_file_manager),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
