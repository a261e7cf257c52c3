/*
 * Lists icons passed in the arguments, reports the tapped one to the parent fragment or, failing
 * that, the activity, and then closes. The adapter is built once from the argument list, and its
 * selection callback is the only path back to the host.
 */
package com.pririrex.csbw.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.R;
import com.pririrex.csbw.adapters.IconAndTitleListAdapter;
import com.pririrex.csbw.classes.IconAndTitle;

import java.util.ArrayList;

public class IconDialog extends DialogFragment {

    private static final String TAG = IconDialog.class.getSimpleName();

    public static final String REQUEST_CODE = "requestCode";
    public static final String TITLE        = "title";
    public static final String ICONS        = "icons";

    private RecyclerView            mList;
    /**
     * Null when neither host implements IconDialogListener; a tap then only dismisses the dialog.
     */
    private IconDialogListener      mListener;
    private IconAndTitleListAdapter mAdapter;

    public interface IconDialogListener {
        void onIconDialogOk(int requestCode, IconAndTitle icon);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Activity activity = getActivity();

        try {
            mListener = getParentFragment() != null && getParentFragment() instanceof IconDialogListener
                    ? (IconDialogListener) getParentFragment()
                    : (IconDialogListener) activity;

        } catch (ClassCastException e) {
            Log.w(TAG, String.format("%s not implement %s", activity.toString(), IconDialogListener.class.getSimpleName()));
        }

        final int requestCode   = getArguments().getInt(REQUEST_CODE, 0);
        final String title      = getArguments().getString(TITLE, null);
        // The list has to be stored as a serializable ArrayList of IconAndTitle. The cast is
        // unchecked, so element types are not verified here, and a missing entry gives null.
        final ArrayList<IconAndTitle> icons = (ArrayList<IconAndTitle>) getArguments().getSerializable(ICONS);

        @SuppressLint("InflateParams")
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_icon, null);

        mList                   = view.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.setHasFixedSize(true);

        mAdapter = new IconAndTitleListAdapter(getContext(), icons, new IconAndTitleListAdapter.IconAndTitleListAdapterListener() {
            @Override
            public void onIconSelect(IconAndTitle icon) {
                // Unlike the color and confirmation dialogs, this callback does not require a
                // positive request code; 0 is reported as is.
                if (null != mListener) {
                    mListener.onIconDialogOk(requestCode, icon);
                }
                dismiss();
            }
        });
        mList.setAdapter(mAdapter);

        return new AlertDialog
                .Builder(activity)
                .setTitle(title)
                .setView(view)
                .create();
    }

}
