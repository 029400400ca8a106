/*
 * Binds a list row to an ExpandableItem, showing its title and an arrow that matches its expanded
 * flag. Tapping the row reports the item's id, adapter position and current expanded state to the
 * handler's listener, then flips the arrow and the flag together.
 */
package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverex.Jp.R;

import java.util.List;

import handler.ItemClickHandler;
import model.ExpandableItem;

public class ExpandableItemHolder extends BaseViewHolder {
    private TextView titleView;
    private ImageView iconView;
    private View rootView;
    private ItemClickHandler clickHandler;

    public ExpandableItemHolder(View itemView, ItemClickHandler listener) {
        super(itemView);
        rootView = itemView;
        clickHandler = listener;
    }

    @Override
    public void bind(final List dataList, Object data) {
        // Data of any other type is skipped, so the row keeps whatever text, icon and click
        // listener an earlier bind set.
        if (data instanceof ExpandableItem) {
            final ExpandableItem item = (ExpandableItem) data;
            titleView = itemView.findViewById(R.id.text_view);
            iconView = itemView.findViewById(R.id.image_view);

            titleView.setText(item.getTitle());
            iconView.setImageResource(item.isExpanded() ? R.drawable.ic_up : R.drawable.ic_down);
            // Each bind replaces the row's listener, so a recycled row reports only the item bound
            // last.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Report the click with the state before toggling, then flip the expanded state
                    clickHandler.listener.click(item.getId(), getAdapterPosition(), item.isExpanded());
                    // The icon is picked from the inverse of the old state, so this must run
                    // before setExpanded.
                    iconView.setImageResource(item.isExpanded() ? R.drawable.ic_down : R.drawable.ic_up);
                    item.setExpanded(!item.isExpanded());
                }
            });
        }
    }
}
