package androidx.recyclerview.widget;

import android.view.View;

/**
 * Stand-in for androidx RecyclerView (not served here): only the row holder that the list rows
 * extend. With no adapter to place it, a holder's position stays NO_POSITION.
 */
public class RecyclerView {
    public static final int NO_POSITION = -1;

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }
}
