/*
 * Lets the user pick a city by typing part of its name. Each edit of the name field cancels the
 * running SearchCitiesTask and, for non-empty text, starts a new one that queries
 * CitiesDatabaseHelper off the main thread. Results arrive in onPostExecute, and showCities fills
 * the RecyclerView, creating the adapter on the first hit and reusing it afterwards. Tapping a row
 * reports the city with the request code from the arguments and closes the dialog. onDestroy
 * cancels any search still in flight.
 */
package com.pririrex.csbw.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.R;
import com.pririrex.csbw.adapters.TitleAndIdListAdapter;
import com.pririrex.csbw.classes.Defaults;
import com.pririrex.csbw.classes.TitleAndId;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.helpers.CitiesDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class CityDialog extends DialogFragment {

    private static final String TAG = CityDialog.class.getSimpleName();

    public static final String REQUEST_CODE = "requestCode";
    public static final String TITLE        = "title";

    private int                         mRequestCode;
    private EditText                    mName;
    private Button                      mCancel;
    private RecyclerView                mList;
    /**
     * Stays null when neither the parent fragment nor the activity implements CityDialogListener;
     * the selection callback checks for null first.
     */
    private CityDialogListener          mListener;
    /**
     * The search started by the latest non-empty edit, or null once cancelled; each keystroke
     * replaces it rather than queuing another.
     */
    private SearchCitiesTask            mSearchCitiesTask;
    /**
     * Created lazily by the first search that returns rows, then reused so that later results only
     * swap the list contents.
     */
    private TitleAndIdListAdapter   mAdapter;

    public interface CityDialogListener {
        void onCityDialogOk(int requestCode, TitleAndId city);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();

        try {
            // A parent fragment that implements the interface takes precedence; otherwise the
            // activity is cast. A failed cast is logged and leaves mListener null, so a pick still
            // dismisses the dialog without reporting.
            mListener = getParentFragment() != null && getParentFragment() instanceof CityDialogListener
                    ? (CityDialogListener)getParentFragment()
                    : (CityDialogListener)activity;

        } catch (ClassCastException e) {
            Log.w(TAG, String.format("%s not implement %s", activity.toString(), CityDialogListener.class.getSimpleName()));
        }

        // Missing arguments default to request code 0 and no title.
        mRequestCode = getArguments().getInt(REQUEST_CODE, 0);
        String  title  = getArguments().getString(TITLE, null);

        @SuppressLint("InflateParams")
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_city, null);

        mName                           = view.findViewById(R.id.etName);
        mCancel                         = view.findViewById(R.id.btnCancel);
        mList                           = view.findViewById(R.id.rvCities);

        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling first keeps a slow query for an older prefix from overwriting results
                // for the current text; clearing the field only cancels and leaves the list as it
                // was.
                cancelSearch();
                if (!TextUtils.isEmpty(s.toString())) {
                    startSearch(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.setHasFixedSize(true);

        Utils.hideShowKeyboardDelayed(mName, Defaults.SHOW_HIDE_KEYBOARD_DELAY, true);

        return new AlertDialog
                .Builder(activity)
                .setTitle(title)
                .setView(view)
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSearch();
    }

    private void cancelSearch() {
        if (null != mSearchCitiesTask) {
            mSearchCitiesTask.cancel(true);
        }

        mSearchCitiesTask = null;
    }

    private void startSearch(String name) {
        // The list stays hidden until a search yields at least one row, so a query with no matches
        // leaves it invisible instead of showing stale cities.
        mList.setVisibility(View.INVISIBLE);
        mSearchCitiesTask = new SearchCitiesTask();
        mSearchCitiesTask.execute(name);
    }

    private class SearchCitiesTask extends AsyncTask<String, Void, List<TitleAndId>> {

        @Override
        protected List<TitleAndId> doInBackground(String... args) {
            String name = args[0];
            List<TitleAndId> cities = null;

            // A task cancelled before it ran skips the database entirely and returns null.
            if (isCancelled()) {
                return cities;
            }

            try {
                CitiesDatabaseHelper databaseHelper = CitiesDatabaseHelper.getInstance();
                Cursor cursor = databaseHelper.searchCities(name);
                if (null != cursor) {
                    try {
                        // Column indexes are looked up once, and the list is only allocated when
                        // the cursor has a first row, so no match yields null rather than an empty
                        // list.
                        if (cursor.moveToFirst()) {
                            int idIndex = cursor.getColumnIndex(CitiesDatabaseHelper.ID);
                            int nameIndex = cursor.getColumnIndex(CitiesDatabaseHelper.NAME);
                            int countryIndex = cursor.getColumnIndex(CitiesDatabaseHelper.COUNTRY);
                            cities = new ArrayList<>();

                            do {
                                // Checked on every row so that a cancel mid-scan stops early;
                                // partial results are discarded by returning null.
                                if (isCancelled()) {
                                    cities = null;
                                    break;
                                }

                                // Each row becomes the id column plus a label built as name and
                                // country, e.g. name Paris and country FR give 'Paris (FR)'.
                                cities.add(new TitleAndId(
                                        cursor.getString(idIndex),
                                        String.format("%s (%s)", cursor.getString(nameIndex), cursor.getString(countryIndex))));
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        // Closed in finally, so the cursor is released whether the loop finishes,
                        // breaks on cancel or throws.
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("Can't search city '%s'.", name));
                isCancelled();
                // Any failure during the query is logged and treated like no result, so nothing
                // new is shown.
                cities = null;
            }

            return cities;
        }

        @Override
        protected void onPostExecute(List<TitleAndId> cities) {
            // Null and empty lists are both ignored, which leaves the list hidden as startSearch
            // set it.
            if (!isCancelled() && null != cities && 0 != cities.size()) {
                showCities(cities);
            }
        }
    }

    private void showCities(List<TitleAndId> cities) {
        if (null == mAdapter) {
            mAdapter = new TitleAndIdListAdapter(getContext(), cities, new TitleAndIdListAdapter.TitleAndIdListAdapterListener() {
                @Override
                public void onItemSelect(TitleAndId city) {
                    // The request code is passed through exactly as read from the arguments,
                    // including the default 0.
                    if (null != mListener) {
                        mListener.onCityDialogOk(mRequestCode, city);
                    }

                    // Allowing state loss lets the pick close the dialog even after the host has
                    // saved its state.
                    dismissAllowingStateLoss();
                }
            });
            mList.setAdapter(mAdapter);
        }
        else {
            mAdapter.replaceAll(cities);
            mAdapter.notifyDataSetChanged();
        }

        mList.setVisibility(View.VISIBLE);
    }
}
