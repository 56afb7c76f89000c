/*
 * Lets a RecyclerView reorder a SortedAdapter's items by dragging: each drag step is passed to an
 * ItemMover, which renumbers items through the position callback and re-sorts the adapter.
 */
package app.sorted;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch helper callback that moves items through an ItemMover and removes swiped items.
 */
public class DragCallback<T extends Comparable<T>> extends ItemTouchHelper.Callback {

    private final SortedAdapter<T> adapter;
    private final ItemMover<T> itemMover;

    DragCallback(SortedAdapter<T> adapter, ItemMover.PositionCallback<T> positionCallback) {
        super();
        this.adapter = adapter;
        this.itemMover = new ItemMover<>(adapter, positionCallback);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press dragging is off, so drags start only through startDrag() from the adapter's
        // drag handle.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is off, so gestures do not reach onSwiped() while this returns false.
        return false;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
        adapter.remove(adapter.get(viewHolder.getAdapterPosition()));
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        // Example: moving 0 to 2 in [a,b,c,d] assigns b=0, c=1, a=2, d=3 before the adapter
        // re-sorts.
        itemMover.moveItem(fromPosition, target.getAdapterPosition());
        return true;
    }
}
