/*
 * Edits the order and settings of suggestion groups. Each row has a drag handle, a switch for use
 * and a spinner for the count. Dragging goes through DragSortAdapter: move reorders the list, and
 * onDrop reports the whole list. Switch and spinner changes are reported per item, but the adapter
 * never writes them into the item, leaving that to the listener. The list-changing methods do not
 * notify the RecyclerView.
 */
package com.pririrex.csbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.SuggestionOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SuggestionOrderAdapter extends DragSortAdapter<SuggestionOrderAdapter.ViewHolder> {
    private Context mContext;
    private List<SuggestionOrder> mDataset = new ArrayList<>();
    private SuggestionOrderAdapterListener mListener;

    public interface SuggestionOrderAdapterListener {
        void onSuggestionOrderRearranged(List<SuggestionOrder> dataset);
        void onSuggestionOrderUseChanged(SuggestionOrder item, boolean use);
        void onSuggestionOrderCountChanged(SuggestionOrder item, int count);
    }

    public SuggestionOrderAdapter(RecyclerView recyclerView, SuggestionOrderAdapterListener listener) {
        this(recyclerView, null, listener);
    }

    public SuggestionOrderAdapter(RecyclerView recyclerView, Collection<SuggestionOrder> dataset, SuggestionOrderAdapterListener listener) {
        super(recyclerView);

        mContext = recyclerView.getContext();
        mListener = listener;
        // The elements are copied into the adapter's own list.
        if (dataset != null) mDataset.addAll(dataset);
    }

    @Override
    public SuggestionOrderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggestion_order, parent, false);
        return new ViewHolder(this, v);
    }

    @Override
    public void onBindViewHolder(SuggestionOrderAdapter.ViewHolder holder, int position) {
        fillData(holder, mDataset.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The id is the item's hashCode. getPositionForId maps ids back with the same rule so a
     * dragged row can be followed.
     */
    @Override
    public long getItemId(int position) { return mDataset.get(position).hashCode(); }

    @Override
    public int getPositionForId(long id) {
        // Stays -1 when no item matches. When hash codes collide, the first match wins.
        int position = -1;
        for (int i = 0; mDataset.size() > i; ++i) {
            SuggestionOrder item = mDataset.get(i);
            if (item.hashCode() == id) {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public boolean move(int fromPosition, int toPosition) {
        // The insert index counts on the shortened list. For example, moving 0 to 2 in [A,B,C]
        // gives [B,C] and then [B,C,A].
        mDataset.add(toPosition, mDataset.remove(fromPosition));
        return true;
    }

    public void clear() { mDataset.clear(); }

    public void addAll(Collection<SuggestionOrder> dataset) {
        mDataset.addAll(dataset);
    }

    public void replaceAll(Collection<SuggestionOrder> dataset) {
        mDataset.clear();
        mDataset.addAll(dataset);
    }

    @Override
    public void onDrop() {
        // The listener gets the adapter's live list, not a copy.
        if (mListener != null)
            mListener.onSuggestionOrderRearranged(mDataset);
    }

    protected void fillData(SuggestionOrderAdapter.ViewHolder holder, final SuggestionOrder item, int position) {
        // A recycled holder still has its previous row's listener: showing this row must not fire it.
        holder.mUse.setOnCheckedChangeListener(null);
        holder.showAsSuggestionOrder(item);

        // Touching the handle starts a drag at once, with no long press. Returning false lets the
        // touch carry on to the view's normal handling.
        holder.mArrange.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                holder.startDrag();
                return false;
            }
        });

        // Each listener captures this row's item, so a change reports the item now shown.
        holder.mUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mListener != null)
                    mListener.onSuggestionOrderUseChanged(item, b);
            }
        });

        // Spinner positions start at 0 and counts start at 1, so position 0 reports count 1 and
        // position 4 reports count 5.
        holder.mCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (mListener != null)
                    mListener.onSuggestionOrderCountChanged(item, i + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    protected class ViewHolder extends DragSortAdapter.ViewHolder {
        private View mArrange;
        private TextView mTitle;
        private Switch mUse;
        private Spinner mCount;

        public ViewHolder(DragSortAdapter adapter, View itemView) {
            super(adapter, itemView);

            mArrange = itemView.findViewById(R.id.ivArrange);
            mTitle = itemView.findViewById(R.id.tvTitle);
            mUse = itemView.findViewById(R.id.swUse);
            mCount = itemView.findViewById(R.id.spCount);
        }

        /**
         * setChecked runs while fillData has the switch listener cleared, so showing the stored
         * value reports nothing.
         */
        private void showAsSuggestionOrder(SuggestionOrder item) {
            mTitle.setText(item.title);
            mUse.setChecked(item.use);
            // Counts 1 to 10 map to positions 0 to 9, so count 3 selects position 2. Any other
            // count leaves the spinner on its previous selection, which for a recycled holder
            // belongs to an earlier row.
            if (item.count >= 1 && item.count <= 10)
                mCount.setSelection(item.count - 1);
        }
    }
}
