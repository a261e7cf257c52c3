// Stand-in for com.makeramen.dragsortadapter.DragSortAdapter of the drag-sort adapter library (no
// registry serves it). Written from the app's call sites (adapters/DrawerBarAdapter,
// adapters/SuggestionOrderAdapter): a RecyclerView.Adapter base taking the RecyclerView in its
// constructor, abstract getPositionForId(long) and move(int, int), an overridable onDrop(), and a
// ViewHolder base (constructor (adapter, itemView)) whose startDrag() lets the user drag that item.
// The dragging itself is done by androidx.recyclerview's ItemTouchHelper.
package com.makeramen.dragsortadapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base adapter whose items the user reorders by dragging. A drag starts only when a ViewHolder
 * calls {@link ViewHolder#startDrag()} during a touch on the list (the base never starts one by
 * itself). While the item is dragged over others, {@link #move(int, int)} is called and the base
 * notifies the move; when it is released after at least one move, {@link #onDrop()} is called once.
 * Item ids must be stable ({@link #getItemId(int)}); the base turns stable ids on.
 */
public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The adapter whose drag machinery is attached to each list, so a newer adapter replaces an
     * older one's. Weak both ways: the adapter refers to its list, so a strong value would keep
     * the key (and its activity) alive.
     */
    private static final Map<RecyclerView, WeakReference<DragSortAdapter<?>>> ATTACHED = new WeakHashMap<>();

    private static final float DRAGGED_ALPHA = 0.85f;

    private final RecyclerView mRecyclerView;
    private final ItemTouchHelper mTouchHelper;
    private final RecyclerView.OnItemTouchListener mPointerTracker;

    /** A finger is down on the list (the current gesture started and has not ended). */
    private boolean mPointerDown;
    /** An item is being dragged. */
    private boolean mDragging;
    /** The current drag moved the item at least once. */
    private boolean mMoved;

    public DragSortAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        setHasStableIds(true);

        WeakReference<DragSortAdapter<?>> ref = ATTACHED.get(recyclerView);
        DragSortAdapter<?> previous = ref != null ? ref.get() : null;
        if (previous != null) previous.detach();
        ATTACHED.put(recyclerView, new WeakReference<DragSortAdapter<?>>(this));

        // Added before the ItemTouchHelper, so it sees the gesture's events before the helper
        // takes them over.
        mPointerTracker = new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mPointerDown = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPointerDown = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
        recyclerView.addOnItemTouchListener(mPointerTracker);

        mTouchHelper = new ItemTouchHelper(new DragCallback());
        mTouchHelper.attachToRecyclerView(recyclerView);
    }

    /** Position of the item whose {@link #getItemId(int)} is {@code id}, or -1. */
    public abstract int getPositionForId(long id);

    /**
     * Moves the item at {@code fromPosition} to {@code toPosition} in the data (remove, then
     * insert). Return true when moved; the base then notifies the adapter's observers.
     */
    public abstract boolean move(int fromPosition, int toPosition);

    /** Called once when a dragged item is released after it was moved. Does nothing here. */
    public void onDrop() {
    }

    /** Starts dragging {@code holder}; ignored when no touch is in progress or a drag runs. */
    void startDrag(ViewHolder holder) {
        if (mDragging || !mPointerDown) return;
        if (holder.itemView.getParent() != mRecyclerView) return;
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        // An item that is no longer in the data cannot be dragged.
        if (getPositionForId(holder.getItemId()) < 0) return;
        mTouchHelper.startDrag(holder);
    }

    private void detach() {
        mTouchHelper.attachToRecyclerView(null);
        mRecyclerView.removeOnItemTouchListener(mPointerTracker);
        mDragging = false;
        mPointerDown = false;
    }

    private final class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            int all = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            int dragFlags = all;
            if (lm instanceof GridLayoutManager) {
                dragFlags = all;
            } else if (lm instanceof LinearLayoutManager) {
                dragFlags = ((LinearLayoutManager) lm).getOrientation() == RecyclerView.VERTICAL
                        ? ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        : ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || from == to) {
                return false;
            }
            if (!move(from, to)) return false;
            notifyItemMoved(from, to);
            mMoved = true;
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Swiping is disabled.
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                mDragging = true;
                mMoved = false;
                viewHolder.itemView.setAlpha(DRAGGED_ALPHA);
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && mDragging) {
                // The dragged item was released; the gesture is over.
                mDragging = false;
                mPointerDown = false;
                if (mMoved) {
                    mMoved = false;
                    onDrop();
                }
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1f);
        }
    }

    /** Base ViewHolder of the adapter's items. */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final DragSortAdapter<?> mDragSortAdapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            mDragSortAdapter = adapter;
        }

        /**
         * Starts dragging this item. Safe to call on every touch event: it does nothing while a
         * drag is running or when no touch is in progress on the list.
         */
        public void startDrag() {
            if (mDragSortAdapter != null) mDragSortAdapter.startDrag(this);
        }
    }
}
