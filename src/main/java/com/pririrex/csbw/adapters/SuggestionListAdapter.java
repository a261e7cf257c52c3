/*
 * Lists search suggestions in a RecyclerView. HISTORY and KEYWORD items show as text rows, and APP
 * items also show their icon. The colours are read once in the constructor from PrefManager and a
 * color resource, so a preference change reaches only adapters built afterwards. A tap passes the
 * item to the listener. The list-changing methods do not notify the RecyclerView.
 */
package com.pririrex.csbw.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.Suggestion;
import com.pririrex.csbw.classes.SuggestionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SuggestionListAdapter extends RecyclerView.Adapter<SuggestionListAdapter.ViewHolder> {
    private Context mContext;
    private List<Suggestion> mDataset = new ArrayList<>();
    private SuggestionsAdapterListener mListener;
    private int mDropdownBackgroundColor;
    private int mSeparatorColor;
    private int mTextColor;
    private int mHistoryTextColor;

    public static interface SuggestionsAdapterListener {
        void onSuggestionSelect(Suggestion item);
    }

    public SuggestionListAdapter(Context context, SuggestionsAdapterListener listener) {
        this(context, null, listener);
    }

    public SuggestionListAdapter(Context context, Collection<Suggestion> dataset, SuggestionsAdapterListener listener) {
        mContext = context;
        mListener = listener;

        if (dataset != null) mDataset.addAll(dataset);

        // When the background or separator option is off, its colour becomes transparent, so the
        // view stays in the row but shows nothing.
        mDropdownBackgroundColor = PrefManager.getInstance().getSuggestionsDropdownBackgroundUse() ? PrefManager.getInstance().getSuggestionsDropdownBackgroundColor() : Color.TRANSPARENT;
        mSeparatorColor = PrefManager.getInstance().getSuggestionsSeparatorUse() ? PrefManager.getInstance().getSuggestionsSeparatorColor() : Color.TRANSPARENT;

        mTextColor = PrefManager.getInstance().getSuggestionsTextColor();
        // Only history rows use this colour, which comes from a resource, not from preferences.
        mHistoryTextColor = ContextCompat.getColor(mContext, R.color.colorPrimaryDark);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggestion, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        fillData(holder, mDataset.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable across list changes.
        return position;
    }

    public void clear() {
        mDataset.clear();
    }

    public void addAll(Collection<Suggestion> dataset) {
        mDataset.addAll(dataset);
    }

    public void replaceAll(Collection<Suggestion> dataset) {
        mDataset.clear();
        mDataset.addAll(dataset);
    }

    protected void fillData(ViewHolder holder, final Suggestion item, int position) {
        // A type other than these three changes no view, and the row keeps whatever its holder
        // last showed. It still gets the click listener below.
        switch (item.type) {
            case HISTORY:
            case KEYWORD:
                holder.showAsKeyword(item);
                break;
            case APP:
                holder.showAsApp(item);
                break;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onSuggestionSelect(item);
            }
        });
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;
        private TextView mTitle;
        private View mSeparator;

        public ViewHolder(View v) {
            super(v);
            mIcon = v.findViewById(R.id.ivIcon);
            mTitle = v.findViewById(R.id.tvTitle);
            mSeparator = v.findViewById(R.id.separator);
        }

        /**
         * The icon is hidden on every call because holders are recycled, and a row last used for
         * an app would otherwise keep its icon. History rows take the resource colour; all other
         * types take the preference text colour.
         */
        private void showAsKeyword(Suggestion item) {
            itemView.setBackgroundColor(mDropdownBackgroundColor);
            mIcon.setVisibility(View.GONE);
            mTitle.setText(item.title);
            mTitle.setTextColor(item.type == SuggestionType.HISTORY ? mHistoryTextColor : mTextColor);
            mSeparator.setBackgroundColor(mSeparatorColor);
        }

        /**
         * The order matters: showAsKeyword hides the icon, so the icon is set and shown only after
         * it. item.icon must not be null here.
         */
        private void showAsApp(Suggestion item) {
            showAsKeyword(item);
            mIcon.setImageBitmap(item.icon.getBitmap());
            mIcon.setVisibility(View.VISIBLE);
        }
    }
}
