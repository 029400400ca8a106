/*
 * An ImageView drawing the host app's float_ball drawable, found by name.
 */
package com.dalverex.sdk.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.dalverex.Jp.utils.MResource;

/** The float ball shown after login; a tap offers to switch the account. */
public class FloatView extends ImageView {

    public FloatView(final Activity activity) {
        super(activity);
        setImageResource(MResource.getIdByName(activity, "drawable", "float_ball"));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new ChangeAccountDialog for the activity the ball was made in.
                new ChangeAccountDialog(activity);
            }
        });
    }
}
