package app.sorted;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import androidx.core.view.MotionEventCompat;

import java.util.List;

/**
 * A RecyclerView.Adapter implementation backed by a SortedList.
 */
public abstract class SortedAdapter<T extends Comparable<T>> extends RecyclerView.Adapter {

    private ItemListener<T> addListener, removeListener;
    private ChangeListener changeCallback;
    private ItemTouchHelper itemTouchHelper;
    private boolean dragModeEnabled = false;

    private final SortedList<T> sortedList;

    /**
     * itemClass should correspond to the class of T.
     */
    public SortedAdapter(Class<T> itemClass) {
        // Each change callback below notifies RecyclerView of the same positions and then calls
        // the change listener.
        sortedList = new SortedList<>(itemClass, new SortedList.Callback<T>() {
            @Override
            public int compare(T v1, T v2) {
                // Order comes only from T's compareTo, so sort() and ItemMover depend on it.
                return v1.compareTo(v2);
            }

            @Override
            public void onMoved(int from, int to) {
                notifyItemMoved(from, to);
                notifyChangeListener();
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
                notifyChangeListener();
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
                notifyChangeListener();
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
                notifyChangeListener();
            }

            @Override
            public boolean areContentsTheSame(T oldItem, T newItem) {
                //noinspection EqualsWhichDoesntCheckParameterClass
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(T item1, T item2) {
                //noinspection EqualsWhichDoesntCheckParameterClass
                return item1.equals(item2);
            }
        });
    }

    /**
     * A null listener is allowed and is skipped.
     */
    private void notifyChangeListener() {
        if (changeCallback != null)
            changeCallback.onChanged();
    }

    private void repositionAt(int index) {
        sortedList.recalculatePositionOfItemAt(index);
    }

    /** Add an item to the sorted list. */
    public void add(T item) {
        sortedList.add(item);
    }

    /** Add all given items to the sorted list. */
    public void addAll(List<T> items) {
        sortedList.addAll(items);
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    protected void dispatchAdd(T item) {
        // Throws NullPointerException if setAddListener() has not been called.
        addListener.accept(item);
    }

    protected void dispatchRemove(T item) {
        // Throws NullPointerException if setRemoveListener() has not been called.
        removeListener.accept(item);
    }

    /** Get the item at the given index of the backing sorted list. */
    public T get(int listIndex) {
        return sortedList.get(listIndex);
    }

    /** Call after recycler view is initialised to enable drag-handle functionality. */
    public void attachTouchHelper(RecyclerView recyclerView, ItemMover.PositionCallback<T> positionCallback) {
        // Must run before any drag handle is touched, because the handle's touch listener uses
        // itemTouchHelper.
        ItemTouchHelper.Callback callback = new DragCallback<>(this, positionCallback);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public boolean isDragModeEnabled() {
        return dragModeEnabled;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void updateItem(T item) {
        notifyItemChanged(sortedList.indexOf(item));
    }

    /**
     * Specify view-holder and drag handle view to allow dragging list member items.
     * @param handle The view used as the drag handle.
     */
    protected void bindDragHandle(final RecyclerView.ViewHolder viewHolder, ImageView handle) {
        // Handles show only while drag mode is enabled. setDragModeEnabled() rebinds all items
        // so this line runs again.
        handle.setVisibility(isDragModeEnabled() ? View.VISIBLE : View.GONE);
        handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        // On touch down, hand the view holder to the touch helper
                        itemTouchHelper.startDrag(viewHolder);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning false leaves the event unconsumed, so other touch handling on the view
                // still runs.
                return false;
            }
        });
    }

    /**
     * Re-sort all items in one batch.
     * Repeatedly finds the first item that is out of order relative to its successor and
     * repositions it through the sorted list, until all items are in order.
     */
    public void sort() {
        sortedList.beginBatchedUpdates();

        int previousCount = getItemCount();

        // Reposition the first out-of-order item and start over until none is left.
        boolean repositioned = true;
        // Ends only after a full pass finds every neighbouring pair in order. For [1, 3, 2] a pass
        // stops at i = 1 because 3 > 2.
        while (repositioned) {
            repositioned = false;
            // getItemCount() is re-evaluated on every iteration, so the bound follows any change
            // made by repositionAt().
            for (int i = 0; i < getItemCount() - 1; i++) {
                T thisItem = get(i);
                T nextItem = get(i + 1);
                if (thisItem.compareTo(nextItem) > 0) {
                    repositionAt(i);
                    repositioned = true;
                    break;
                }
            }
        }

        // Sanity check: sorting must not change the item count.
        if (previousCount != getItemCount()) {
            throw new RuntimeException("Fatal: itemCount does not match after sorting.");
        }

        // Close the batch opened above.
        sortedList.endBatchedUpdates();
    }

    /** Notify that every item has changed. */
    public void notifyDataChanged() {
        // With no items this notifies the empty range (0, 0).
        notifyItemRangeChanged(0, getItemCount());
    }

    /** Remove an item from the sorted list. */
    public void remove(T item) {
        sortedList.remove(item);
    }

    /** Remove all items. */
    public void clear() {
        sortedList.clear();
    }

    /** Remove all old items and replace them with the provided ones in one batch. */
    public void replaceAll(List<T> items) {
        sortedList.beginBatchedUpdates();
        clear();
        addAll(items);
        sortedList.endBatchedUpdates();
    }

    @FunctionalInterface
    public interface ChangeListener {
        void onChanged();
    }

    /** Called every time a change is propagated to the recycler view contents. */
    public void setChangeListener(ChangeListener callback) {
        // Pass null to stop notifications.
        this.changeCallback = callback;
    }

    /** Shows or hides the drag handles and refreshes all items. */
    public void setDragModeEnabled(boolean enabled) {
        this.dragModeEnabled = enabled;
        notifyDataChanged();
    }

    @FunctionalInterface
    public interface ItemListener<T> {
        void accept(T item);
    }

    public void setAddListener(ItemListener<T> listener) {
        this.addListener = listener;
    }

    public void setRemoveListener(ItemListener<T> listener) {
        this.removeListener = listener;
    }
}
