package app.sorted;

/**
 * Moves an item by assigning a new position to every item through a callback, then re-sorts the adapter.
 * @param <T> type of list items
 */
public class ItemMover<T extends Comparable<T>> {

    private final SortedAdapter<T> adapter;
    private PositionCallback<T> callback;

    ItemMover(SortedAdapter<T> adapter, PositionCallback<T> callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    /**
     * Gives every item a position from 0 to count-1. The moved item gets newPosition and the
     * others keep their order around it. Moving index 0 to 2 of four items assigns 2, 0, 1, 3.
     */
    public void moveItem(int oldPosition, int newPosition) {
        int counter = 0;
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            if (i == newPosition && newPosition < oldPosition) {
                counter ++;
            }

            if (i == oldPosition) {
                callback.moveTo(adapter.get(i), newPosition);
            } else {
                callback.moveTo(adapter.get(i), counter ++);
            }

            if (i == newPosition && newPosition > oldPosition) {
                counter ++;
            }
        }

        // sort() orders by compareTo, so moveTo must change the value compareTo reads, or no item
        // moves.
        adapter.sort();
    }

    @FunctionalInterface
    public interface PositionCallback<T> {
        void moveTo(T obj, int position);
    }
}
