/*
 * Holds one OnItemClickListener, public and set at construction, which rows call with the item's
 * id, position and expanded state.
 */
package handler;

/** Hands a row's click on to the list's owner. */
public class ItemClickHandler {
    public OnItemClickListener listener;

    public ItemClickHandler(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        /** expanded is the row's state before the click flips it. */
        void click(int id, int position, boolean expanded);
    }
}
