/*
 * Subclasses implement bind, which receives the whole list as well as the one item to show.
 */
package holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** A list row that binds one item of its list. */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(List dataList, Object data);
}
