/*
 * Lets the user edit how the search suggestion dropdown looks and which suggestion sources appear
 * in it, writing each change straight to PrefManager and repainting a small preview. onCreateView
 * binds the views, then loadSettings copies stored values into the controls and the reorderable
 * source list, setListeners wires the controls, and settingsChanged paints the preview from the
 * stored values. Colour swatches open a ColorDialog tagged with a request code, and
 * onColorDialogOk uses that code to pick which preference to write before it reloads and repaints.
 * The Apply button stores nothing itself; it only tells the host activity that changes were
 * applied.
 */
package com.pririrex.csbw.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.AppearanceActivity;
import com.pririrex.csbw.R;
import com.pririrex.csbw.adapters.SuggestionOrderAdapter;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.SuggestionOrder;
import com.pririrex.csbw.classes.SuggestionType;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.dialogs.ColorDialog;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsFragment extends BaseAppearanceFragment implements ColorDialog.ColorDialogListener {
    /**
     * Request codes handed to ColorDialog; onColorDialogOk switches on them to choose which colour
     * preference the picked value goes to, so each must stay distinct from the others.
     */
    private static final int COLOR_DROPDOWN_BACKGROUND = 301;
    private static final int COLOR_SEPARATOR = 302;
    private static final int COLOR_TEXT = 303;

    private View mDropdown;
    private View mSeparator1, mSeparator2;

    private Switch mDropdownBackgroundUse;
    private ImageView mDropdownBackgroundColor;
    private Switch mSeparatorUse;
    private ImageView mSeparatorColor;
    private ImageView mTextColor;
    private RecyclerView mSuggestionList;
    private Button mApply;
    private TextView mText;

    /**
     * Holds the three source rows in display order, slot 0 first; the same list object is given to
     * the adapter and is refilled in place on every reload.
     */
    private List<SuggestionOrder> mSuggestions;
    private SuggestionOrderAdapter mAdapter;

    public static SuggestionsFragment newInstance() {
        SuggestionsFragment fragment = new SuggestionsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_suggestions, container, false);
        mDropdown = v.findViewById(R.id.dropdown);
        mSeparator1 = v.findViewById(R.id.separator1);
        mSeparator2 = v.findViewById(R.id.separator2);
        mText = (TextView) v.findViewById(R.id.tvText);
        mDropdownBackgroundUse = (Switch) v.findViewById(R.id.swDropdownBackground);
        mDropdownBackgroundColor = (ImageView) v.findViewById(R.id.ivDropdownBackground);
        mSeparatorUse = (Switch) v.findViewById(R.id.swSeparator);
        mSeparatorColor = (ImageView) v.findViewById(R.id.ivSeparator);
        mTextColor = (ImageView) v.findViewById(R.id.ivTextColor);
        mSuggestionList = (RecyclerView) v.findViewById(R.id.rvSuggestionList);
        mApply = (Button) v.findViewById(R.id.btnApply);

        // Controls are filled before listeners are attached, so setting the switches from stored
        // values here does not run the listeners that write those values back; settingsChanged
        // then paints the preview once.
        loadSettings();
        setListeners();
        settingsChanged();

        return v;
    }

    @Override
    public void onColorDialogOk(int requestCode, int color) {
        switch (requestCode) {
            case COLOR_DROPDOWN_BACKGROUND:
                PrefManager.getInstance().setSuggestionsDropdownBackgroundColor(color);
                break;
            case COLOR_SEPARATOR:
                PrefManager.getInstance().setSuggestionsSeparatorColor(color);
                break;
            case COLOR_TEXT:
                PrefManager.getInstance().setSuggestionsTextColor(color);
                break;
        }
        // The swatch images are rebuilt from the newly stored colour and the preview is repainted,
        // so both match the pick.
        loadSettings();
        settingsChanged();
    }

    @Override
    public void onUpgradedToPro() {
        // Nothing
    }

    @Override
    public void refresh() {
        // Only the controls are reloaded here; the preview is not repainted.
        loadSettings();
    }

    private void loadSettings() {
        mDropdownBackgroundUse.setChecked(PrefManager.getInstance().getSuggestionsDropdownBackgroundUse());
        mDropdownBackgroundColor.setImageBitmap(Utils.getColorRect(getContext(), PrefManager.getInstance().getSuggestionsDropdownBackgroundColor()));
        mSeparatorUse.setChecked(PrefManager.getInstance().getSuggestionsSeparatorUse());
        mSeparatorColor.setImageBitmap(Utils.getColorRect(getContext(), PrefManager.getInstance().getSuggestionsSeparatorColor()));
        mTextColor.setImageBitmap(Utils.getColorRect(getContext(), PrefManager.getInstance().getSuggestionsTextColor()));

        // The list object is kept and cleared rather than replaced, so the instance passed to the
        // adapter on the first load is the one refilled.
        if (mSuggestions == null) {
            mSuggestions = new ArrayList<>();
        } else {
            mSuggestions.clear();
        }
        // Asks for slot 0, 1 and 2 in turn, so the rows come out sorted by their stored order
        // value.
        addSuggestionOrderByOrder(0);
        addSuggestionOrderByOrder(1);
        addSuggestionOrderByOrder(2);

        // The adapter and layout manager are set up only on the first load; later loads hand the
        // adapter the refilled list and redraw every row.
        if (mAdapter == null) {
            mAdapter = new SuggestionOrderAdapter(mSuggestionList, mSuggestions, new SuggestionOrderAdapter.SuggestionOrderAdapterListener() {
                @Override
                public void onSuggestionOrderUseChanged(SuggestionOrder order, boolean use) {
                    // Each callback maps the row's type to the matching preference setter and then
                    // repaints the preview.
                    switch (order.type) {
                        case HISTORY:
                            PrefManager.getInstance().setSuggestionsHistoryUse(use);
                            break;
                        case KEYWORD:
                            PrefManager.getInstance().setSuggestionsKeywordsUse(use);
                            break;
                        case APP:
                            PrefManager.getInstance().setSuggestionsAppsUse(use);
                            break;
                    }
                    settingsChanged();
                }

                @Override
                public void onSuggestionOrderCountChanged(SuggestionOrder order, int count) {
                    switch (order.type) {
                        case HISTORY:
                            PrefManager.getInstance().setSuggestionsHistoryCount(count);
                            break;
                        case KEYWORD:
                            PrefManager.getInstance().setSuggestionsKeywordsCount(count);
                            break;
                        case APP:
                            PrefManager.getInstance().setSuggestionsAppsCount(count);
                            break;
                    }
                    settingsChanged();
                }

                @Override
                public void onSuggestionOrderRearranged(List<SuggestionOrder> orders) {
                    // The local list is brought in line with the adapter's new order before the
                    // order preferences are written.
                    mSuggestions.clear();
                    mSuggestions.addAll(orders);

                    // Writes each row's position as its stored order, so the row now at index 0
                    // gets order 0; the loop reads exactly three entries, matching the three rows
                    // loadSettings builds. For example, dragging Apps to the top of [History,
                    // Keywords, Apps] stores apps=0, history=1, keywords=2.
                    for(int i=0; i<=2; i++) {
                        switch (orders.get(i).type) {
                            case HISTORY:
                                PrefManager.getInstance().setSuggestionsHistoryOrder(i);
                                break;
                            case KEYWORD:
                                PrefManager.getInstance().setSuggestionsKeywordsOrder(i);
                                break;
                            case APP:
                                PrefManager.getInstance().setSuggestionsAppsOrder(i);
                                break;
                        }
                    }
                    settingsChanged();
                }
            });

            mSuggestionList.setLayoutManager(new LinearLayoutManager(getContext()));
            mSuggestionList.setHasFixedSize(true);
            mSuggestionList.setAdapter(mAdapter);
        } else {
            mAdapter.replaceAll(mSuggestions);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setListeners() {
        mDropdownBackgroundUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefManager.getInstance().setSuggestionsDropdownBackgroundUse(isChecked);
                settingsChanged();
            }
        });

        // Each swatch opens the picker seeded with the current stored colour; reset is not offered
        // for any of them.
        mDropdownBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog(COLOR_DROPDOWN_BACKGROUND, PrefManager.getInstance().getSuggestionsDropdownBackgroundColor(), false);
            }
        });

        mSeparatorUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefManager.getInstance().setSuggestionsSeparatorUse(isChecked);
                settingsChanged();
            }
        });

        mSeparatorColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog(COLOR_SEPARATOR, PrefManager.getInstance().getSuggestionsSeparatorColor(), false);
            }
        });

        mTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog(COLOR_TEXT, PrefManager.getInstance().getSuggestionsTextColor(), false);
            }
        });

        mApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    /**
     * Reads every value back from PrefManager rather than from the controls, so the preview shows
     * what is stored; a disabled background or separator is painted transparent instead of being
     * hidden, which leaves the layout unchanged.
     */
    private void settingsChanged() {
        if(PrefManager.getInstance().getSuggestionsDropdownBackgroundUse()) {
            mDropdown.setBackgroundColor(PrefManager.getInstance().getSuggestionsDropdownBackgroundColor());
        } else {
            mDropdown.setBackgroundColor(Color.TRANSPARENT);
        }

        if(PrefManager.getInstance().getSuggestionsSeparatorUse()) {
            mSeparator1.setBackgroundColor(PrefManager.getInstance().getSuggestionsSeparatorColor());
            mSeparator2.setBackgroundColor(PrefManager.getInstance().getSuggestionsSeparatorColor());
        } else {
            mSeparator1.setBackgroundColor(Color.TRANSPARENT);
            mSeparator2.setBackgroundColor(Color.TRANSPARENT);
        }

        mText.setTextColor(PrefManager.getInstance().getSuggestionsTextColor());
    }

    /**
     * Preferences are already written on every change, so applying only shows a confirmation and
     * tells the host, which must be an AppearanceActivity or the cast fails.
     */
    private void saveSettings() {
        Toast.makeText(getContext(), R.string.applied, Toast.LENGTH_SHORT).show();
        ((AppearanceActivity)getActivity()).onChangesApplied();
    }

    /**
     * The request code, starting colour and reset flag travel to the dialog in its arguments
     * Bundle; showing it through the child fragment manager makes the dialog a child of this
     * fragment.
     */
    private void showColorDialog(int requestCode, @ColorInt int color, boolean allowReset) {
        ColorDialog dialog = new ColorDialog();
        Bundle arg = new Bundle();
        arg.putInt(ColorDialog.REQUEST_CODE, requestCode);
        arg.putInt(ColorDialog.COLOR, color);
        arg.putBoolean(ColorDialog.RESETABLE, allowReset);
        dialog.setArguments(arg);
        dialog.show(getChildFragmentManager(), null);
    }

    /**
     * Picks the source whose stored order equals the slot, checking History, then Apps, and
     * falling back to Keywords when neither matches, without checking the keywords order itself.
     * With history=1, apps=0, keywords=2, slot 0 gives Apps, slot 1 History and slot 2 Keywords;
     * if two sources shared an order, the first one checked would win and Keywords would fill each
     * slot no other source claims.
     */
    private void addSuggestionOrderByOrder(int order) {
        SuggestionType type;
        String name;
        boolean use;
        int count;

        if(PrefManager.getInstance().getSuggestionsHistoryOrder() == order) {
            type = SuggestionType.HISTORY;
            name = getString(R.string.history);
            use = PrefManager.getInstance().getSuggestionsHistoryUse();
            count = PrefManager.getInstance().getSuggestionsHistoryCount();
        } else if(PrefManager.getInstance().getSuggestionsAppsOrder() == order) {
            type = SuggestionType.APP;
            name = getString(R.string.apps);
            use = PrefManager.getInstance().getSuggestionsAppsUse();
            count = PrefManager.getInstance().getSuggestionsAppsCount();
        } else {
            type = SuggestionType.KEYWORD;
            name = getString(R.string.keywords);
            use = PrefManager.getInstance().getSuggestionsKeywordsUse();
            count = PrefManager.getInstance().getSuggestionsKeywordsCount();
        }
        mSuggestions.add(new SuggestionOrder(type, name, use, count));
    }
}
