/*
 * Inflates the real item_expandable row and checks how ExpandableItemHolder binds it. Binding
 * something other than an ExpandableItem leaves the row blank with no click listener. Each tap
 * reports the click and flips both the item's expanded state and the arrow icon.
 */
package holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverex.Jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import handler.ItemClickHandler;
import model.ExpandableItem;

@RunWith(RobolectricTestRunner.class)
public class ExpandableItemHolderTest {

    @Test
    public void tapReportsTheClickAndFlipsTheRow() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_expandable, null);
        List<String> clicks = new ArrayList<>();
        ExpandableItemHolder holder = new ExpandableItemHolder(row,
                new ItemClickHandler((id, position, expanded) -> clicks.add(id + "/" + position + "/" + expanded)));
        ImageView icon = row.findViewById(R.id.image_view);

        holder.bind(null, "not an item");
        assertEquals("", ((TextView) row.findViewById(R.id.text_view)).getText().toString());
        assertFalse(row.hasOnClickListeners());

        ExpandableItem item = new ExpandableItem(7, "Rules");
        holder.bind(null, item);
        assertEquals("Rules", ((TextView) row.findViewById(R.id.text_view)).getText().toString());
        row.performClick();
        assertEquals("7/-1/false", clicks.get(0));
        assertEquals(R.drawable.ic_up, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(item.isExpanded());
        row.performClick();
        assertEquals("7/-1/true", clicks.get(1));
        assertEquals(R.drawable.ic_down, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(item.isExpanded());

        ExpandableItem open = new ExpandableItem(8, "Help");
        open.setExpanded(true);
        holder.bind(null, open);
        // A row bound to an item that is already expanded shows the up arrow at once.
        assertEquals(R.drawable.ic_up, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
