/*
 * The constructor is private, so dialogs come only from Builder, which collects the two cancel
 * flags; create applies them to a new dialog each time.
 */
package com.dalverex.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.dalverex.Jp.utils.MResource;

/** A progress spinner shown while the server answers. */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        // Uses the host app's AlertDialog_PopupWindow style, the same one the login dialogs use.
        super(context, MResource.getIdByName(context, "style", "AlertDialog_PopupWindow"));
        setContentView(new ProgressBar(context));
    }

    public static class Builder {
        private final Context context;
        /**
         * Both flags default to true, so unless the setters are called, back and outside taps
         * close the spinner.
         */
        private boolean cancelable = true;
        private boolean cancelOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelOutside(boolean cancelOutside) {
            this.cancelOutside = cancelOutside;
            return this;
        }

        public LoadingDialog create() {
            LoadingDialog dialog = new LoadingDialog(context);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOutside);
            return dialog;
        }
    }
}
