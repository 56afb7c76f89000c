/*
 * Tests the two rules drag reordering rests on. After ItemMover moves an item, every item's sort
 * order equals its new index. sort() orders by sort order and keeps all items, even ones with
 * equal keys. The adapter subclass creates and binds no views, so only the list logic runs.
 */
package app.sorted;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.hp.terminalshortcut.model.Shortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules that reordering rests on: ItemMover's renumbering and sort() keeping every item. */
@RunWith(RobolectricTestRunner.class)
public class SortedAdapterTest {

    /**
     * The views are stubbed because only the item list is used. Items are named s0 up to
     * s(count-1), and replaceAll keeps them in that order here.
     */
    private static SortedAdapter<Shortcut> adapterOf(int count) {
        SortedAdapter<Shortcut> adapter = new SortedAdapter<Shortcut>(Shortcut.class) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
        };
        List<Shortcut> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new Shortcut(i, "s" + i, "", 0, i, 0, 1, "", false, "", "", "", "", ""));
        }
        adapter.replaceAll(items);
        return adapter;
    }

    private static String names(SortedAdapter<Shortcut> adapter) {
        StringBuilder names = new StringBuilder();
        // Joins the names in adapter order with single spaces, e.g. "s1 s2 s0 s3".
        for (int i = 0; i < adapter.getItemCount(); i++) names.append(adapter.get(i).getName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void moveRenumbersEveryItemDownAndUp() {
        SortedAdapter<Shortcut> adapter = adapterOf(4);
        ItemMover<Shortcut> mover = new ItemMover<>(adapter, Shortcut::setSortOrder);
        // Moving s0 from index 0 to 2 shifts s1 and s2 up, giving s1 s2 s0 s3. Then every item is
        // renumbered 0 to 3.
        mover.moveItem(0, 2);
        assertEquals("s1 s2 s0 s3", names(adapter));
        for (int i = 0; i < 4; i++) assertEquals(i, adapter.get(i).getSortOrder());

        // Moving the last item, s3, up to index 1 gives s1 s3 s2 s0, again renumbered 0 to 3.
        mover.moveItem(3, 1);
        assertEquals("s1 s3 s2 s0", names(adapter));
        for (int i = 0; i < 4; i++) assertEquals(i, adapter.get(i).getSortOrder());
    }

    @Test
    public void sortKeepsEveryItem() {
        SortedAdapter<Shortcut> adapter = adapterOf(6);
        // Even i get 10 - i and odd i get 10 - 2i, so the sort orders are 10, 8, 8, 4, 6, 0 for s0
        // to s5.
        for (int i = 0; i < 6; i++) adapter.get(i).setSortOrder(10 - i * (i % 2 == 0 ? 1 : 2));
        adapter.sort();
        assertEquals(6, adapter.getItemCount());
        // Ascending order gives s5(0), s3(4), s4(6), s1(8), s2(8), s0(10). The tie at 8 keeps both
        // items, and s1 stays ahead of s2.
        assertEquals("s5 s3 s4 s1 s2 s0", names(adapter));
    }
}
