/*
 * Feeds a RecyclerView with DrawerIcon items that can be reordered by dragging through the
 * DragSortAdapter base. Each bound row shows a bitmap made by Utils.getBitmapDrawerIcon from the
 * shared BackOutDrawerIcon style, and the bitmap is kept in a map keyed by the item's toString so
 * rebinding does not render it again. Clicks and long clicks go to the listener. In arrange mode a
 * long click starts a drag instead, move reorders the list during the drag, and onDrop hands the
 * whole list to the listener. The list-changing methods do not notify the RecyclerView, so callers
 * must raise the notifications themselves.
 */
package com.pririrex.csbw.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.BackOutDrawerIcon;
import com.pririrex.csbw.classes.DrawerIcon;
import com.pririrex.csbw.classes.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawerBarAdapter extends DragSortAdapter<DrawerBarAdapter.ViewHolder> {
    private Context mContext;
    private List<DrawerIcon> mDataset = new ArrayList<>();
    private DrawerBarAdapterListener mListener;
    private BackOutDrawerIcon mDrawerIconStyle;
    private Drawable mBackground;
    /**
     * Keyed by item.toString(), so items with equal strings share one bitmap. Entries leave only
     * through doNotifyItemChanged or through replaceAll with clearCache set.
     */
    private Map<String, Bitmap> mDrawerIconsCache = new HashMap<>();
    /**
     * When true, a long click starts a drag and never reaches the listener.
     */
    private boolean mIsArrangeMode;

    public static interface DrawerBarAdapterListener {
        void onDrawerIconClick(DrawerIcon item);
        boolean onDrawerIconLongClick(View v, DrawerIcon item);
        void onDrawerIconsRearranged(List<DrawerIcon> icons);
    }

    /**
     * Starts with an empty list.
     */
    public DrawerBarAdapter(RecyclerView recyclerView, DrawerBarAdapterListener listener, BackOutDrawerIcon drawerIconStyle) {
        this(recyclerView, null, listener, drawerIconStyle);
    }

    public DrawerBarAdapter(RecyclerView recyclerView, Collection<DrawerIcon> dataset, DrawerBarAdapterListener listener, BackOutDrawerIcon drawerIconStyle) {
        super(recyclerView);
        mContext = recyclerView.getContext();
        mListener = listener;
        if (dataset != null) mDataset.addAll(dataset);
        mDrawerIconStyle = drawerIconStyle;
        // The outline drawable is loaded only when grid lines are on; otherwise it stays null. The
        // instanceof test below is then false, and null is what showAsIcon sets on every row.
        mBackground = mDrawerIconStyle.gridLinesUse ? ContextCompat.getDrawable(mContext, R.drawable.outline_rect) : null;
        if (mBackground instanceof GradientDrawable) {
            ((GradientDrawable)mBackground).setStroke(1, mDrawerIconStyle.gridLinesColor);
        }
    }

    @Override
    public DrawerBarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_icon, parent, false);
        return new ViewHolder(this, v);
    }

    @Override
    public void onBindViewHolder(DrawerBarAdapter.ViewHolder holder, int position) {
        fillData(holder, mDataset.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The id is the item's hashCode, and getPositionForId must map ids back with the same rule for
     * DragSortAdapter to follow a dragged row.
     */
    @Override
    public long getItemId(int position) { return mDataset.get(position).hashCode(); }

    @Override
    public int getPositionForId(long id) {
        // A linear scan that stays at -1 when no item has this id. When several items share a hash
        // code, the first one wins.
        int position = -1;
        for (int i = 0; mDataset.size() > i; ++i) {
            DrawerIcon item = mDataset.get(i);
            if (item.hashCode() == id) {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public boolean move(int fromPosition, int toPosition) {
        // Removes, then inserts at an index counted on the shortened list. For example, moving 1
        // to 3 in [A,B,C,D] gives [A,C,D] and then [A,C,D,B].
        mDataset.add(toPosition, mDataset.remove(fromPosition));
        return true;
    }

    /**
     * Besides asking for a rebind, drops the cached bitmap of the item at this position, so the
     * next bind renders it afresh.
     */
    public void doNotifyItemChanged(int position) {
        super.notifyItemChanged(position);

        DrawerIcon item = mDataset.get(position);
        mDrawerIconsCache.remove(item.toString());
    }

    public void clear() { mDataset.clear(); }

    public void addAll(Collection<DrawerIcon> dataset) {
        mDataset.addAll(dataset);
    }

    /**
     * With clearCache false, bitmaps stay valid for any item whose toString is unchanged.
     */
    public void replaceAll(Collection<DrawerIcon> dataset, boolean clearCache) {
        mDataset.clear();
        mDataset.addAll(dataset);
        if (clearCache) mDrawerIconsCache.clear();
    }

    @Override
    public void onDrop() {
        // The listener receives the adapter's own list, not a copy.
        if (mListener != null)
            mListener.onDrawerIconsRearranged(mDataset);
    }

    public void setArrangeMode(boolean arrangeMode) {
        mIsArrangeMode = arrangeMode;
    }

    public boolean isArrangeMode() {
        return mIsArrangeMode;
    }

    protected void fillData(DrawerBarAdapter.ViewHolder holder, final DrawerIcon item, int position) {
        final ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Row height comes from one of two dimension resources, choosing the labelled size when
        // labels are on.
        lp.height = mContext.getResources().getDimensionPixelSize(mDrawerIconStyle.iconLabelUse ? R.dimen.drawer_icon_with_label_size : R.dimen.drawer_icon_size);
        holder.itemView.setLayoutParams(lp);

        holder.showAsIcon(item);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onDrawerIconClick(item);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Consumes the long click to start the drag, and the listener is not told.
                if (mIsArrangeMode) {
                    holder.startDrag();
                    return true;
                }

                if (mListener != null)
                    return mListener.onDrawerIconLongClick(view, item);

                // With no listener, the long click is left unconsumed.
                return false;
            }
        });
    }

    /**
     * A key that is missing and a key that maps to null both give null, so either case makes
     * showAsIcon render again.
     */
    private Bitmap getCachedDrawerIcon(String key) {
        return mDrawerIconsCache.containsKey(key) ? mDrawerIconsCache.get(key) : null;
    }

    protected class ViewHolder extends DragSortAdapter.ViewHolder {
        private View mContent;
        private ImageView mIcon;
        private TextView mTitle;

        public ViewHolder(DragSortAdapter adapter, View itemView) {
            super(adapter, itemView);

            mContent = itemView.findViewById(R.id.contentPanel);
            mIcon = itemView.findViewById(R.id.ivIcon);
            mTitle = itemView.findViewById(R.id.tvTitle);
        }

        private void showAsIcon(DrawerIcon item) {
            final String cacheKey = item.toString();
            Bitmap drawerIcon = getCachedDrawerIcon(cacheKey);
            if (drawerIcon == null) {
                drawerIcon = Utils.getBitmapDrawerIcon(mContext, mDrawerIconStyle, item);
                mDrawerIconsCache.put(cacheKey, drawerIcon);
            }
            mIcon.setImageBitmap(drawerIcon);
            if (mDrawerIconStyle.iconLabelUse) {
                // INVISIBLE still takes layout space for an empty title, unlike GONE when labels
                // are off.
                if (!TextUtils.isEmpty(item.title)) {
                    mTitle.setText(item.title);
                    mTitle.setTextColor(mDrawerIconStyle.iconLabelColor);
                    mTitle.setVisibility(View.VISIBLE);
                }
                else {
                    mTitle.setVisibility(View.INVISIBLE);
                }
            }
            else {
                mTitle.setVisibility(View.GONE);
            }

            // Set on every bind, even when the background is null.
            Utils.setViewDrawable(mContent, mBackground);
        }
    }
}
