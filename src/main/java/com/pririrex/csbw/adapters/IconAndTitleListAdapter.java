/*
 * Shows IconAndTitle items in a RecyclerView, one row per item with its bitmap and title, and
 * passes a tapped item to the listener. The adapter keeps its own list, which changes through
 * clear, addAll and replaceAll. None of these notifies the RecyclerView, so the caller must do so
 * after a change.
 */
package com.pririrex.csbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.IconAndTitle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IconAndTitleListAdapter extends RecyclerView.Adapter<IconAndTitleListAdapter.ViewHolder> {
    private Context mContext;
    private List<IconAndTitle> mDataset = new ArrayList<>();
    private IconAndTitleListAdapterListener mListener;

    public interface IconAndTitleListAdapterListener {
        void onIconSelect(IconAndTitle item);
    }

    /**
     * Starts with an empty list.
     */
    public IconAndTitleListAdapter(Context context, IconAndTitleListAdapterListener listener) {
        this(context, null, listener);
    }

    public IconAndTitleListAdapter(Context context, Collection<IconAndTitle> dataSet, IconAndTitleListAdapterListener listener) {
        mContext = context;
        mListener = listener;
        // The elements are copied into the adapter's own list, so later changes to the caller's
        // collection do not reach it.
        if (dataSet != null) mDataset.addAll(dataSet);
    }

    @Override
    public IconAndTitleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(IconAndTitleListAdapter.ViewHolder holder, int position) {
        fillData(holder, mDataset.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    public void clear() {
        mDataset.clear();
    }

    public void addAll(Collection<IconAndTitle> dataset) {
        mDataset.addAll(dataset);
    }

    public void replaceAll(Collection<IconAndTitle> dataset) {
        mDataset.clear();
        mDataset.addAll(dataset);
    }

    /**
     * Every bind sets a new click listener, replacing the one a recycled holder had, so a tap
     * reports the item the row now shows. The position argument is unused.
     */
    protected void fillData(IconAndTitleListAdapter.ViewHolder holder, final IconAndTitle item, int position) {
        holder.showAsIconAndTitle(item);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onIconSelect(item);
            }
        });
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;
        private TextView mTitle;

        public ViewHolder(View v) {
            super(v);
            mIcon = v.findViewById(R.id.ivIcon);
            mTitle = v.findViewById(R.id.tvTitle);
        }

        /**
         * The bitmap is asked from the item on every bind; nothing is cached here.
         */
        private void showAsIconAndTitle(IconAndTitle item) {
            mIcon.setImageBitmap(item.getBitmap());
            mTitle.setText(item.title);
        }
    }
}
