/*
 * Lists items as single lines of text in a RecyclerView and reports the tapped item to a listener.
 * The adapter keeps its own copy of the given collection, and each row shows only the item's
 * title. The tap handler is attached at bind time, so it captures the exact item bound to that
 * row.
 */
package com.pririrex.csbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.TitleAndId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TitleAndIdListAdapter extends RecyclerView.Adapter<TitleAndIdListAdapter.ViewHolder> {

    public interface TitleAndIdListAdapterListener {
        void onItemSelect(TitleAndId item);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;

        public ViewHolder(View itemView) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.tvTitle);
        }

        private void showAsTitleAndId(TitleAndId item) {
            mTitle.setText(item.title);
        }
    }

    private Context mContext;
    private List<TitleAndId> mDataset = new ArrayList<>();
    private TitleAndIdListAdapterListener mListener;

    /**
     * A null collection starts the list empty; a null listener makes every tap do nothing.
     */
    public TitleAndIdListAdapter(Context context, Collection<TitleAndId> items, TitleAndIdListAdapterListener listener) {
        mContext = context;
        mListener = listener;
        if (items != null) {
            mDataset.addAll(items);
        }
    }

    public TitleAndIdListAdapter(Context context, TitleAndIdListAdapterListener listener) {
        this(context, null, listener);
    }

    @Override
    public TitleAndIdListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_title, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(TitleAndIdListAdapter.ViewHolder holder, int position) {
        fillData(holder, mDataset.get(position), position);
    }

    /**
     * Ids equal positions, so they follow the slot, not the item in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * These methods change the list without notifying the RecyclerView; the caller must notify
     * afterwards.
     */
    public void clear() {
        mDataset.clear();
    }

    public void addAll(Collection<TitleAndId> list) {
        mDataset.addAll(list);
    }

    public void replaceAll(Collection<TitleAndId> list) {
        mDataset.clear();
        mDataset.addAll(list);
    }

    protected void fillData(ViewHolder viewHolder, final TitleAndId item, int position) {
        viewHolder.showAsTitleAndId(item);

        // Each bind replaces the previous listener, so a recycled row reports the item it shows
        // now and not one it showed earlier.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onItemSelect(item);
                }
            }
        });
    }
}
