/*
 * Shows an account-switch confirmation dialog the moment it is constructed, then copies the logout
 * hook and its enable flag from dalverexSDK. Close and cancel only dismiss the dialog. Confirm
 * first reads the FIRST_START flag in the LoginMemory preferences. When that flag is false, it
 * logs out through TapLoginHelper and sets the flag back to true. Control then goes to the
 * registered logout listener when the copied flag is true, and to an app restart otherwise.
 */
package com.dalverex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverex.Jp.Listeners.OnLogOutListener;
import com.dalverex.Jp.dalverexSDK;
import com.dalverex.Jp.utils.MResource;
import com.dalverex.Jp.utils.dalverexUtil;
import com.taptap.sdk.TapLoginHelper;

public class ChangeAccountDialog implements View.OnClickListener {


    private Activity activity;

    private AlertDialog dialog;
    private Button confirmButton;
    private ImageView closeButton;
    private SharedPreferences preferences;
    private OnLogOutListener logOutListener;
    /**
     * Boxed flag copied from dalverexSDK.mCheckfuction. On confirm it picks between the logout
     * listener and an app restart.
     */
    private Boolean checkFunction = false;
    private TextView cancelView;

    public ChangeAccountDialog(Activity activity) {
        this.activity = activity;
        showAccountDialog();
        loadSdkListeners();
    }

    /**
     * Copies the hooks from dalverexSDK's static fields. If this throws, checkFunction stays false
     * and confirm falls back to restarting the app.
     */
    public void loadSdkListeners() {
        try {
            logOutListener = dalverexSDK.mOnLogOutListener;
            checkFunction = dalverexSDK.mCheckfuction;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void showAccountDialog() {

        // Same LoginMemory preferences file that PaymentDialog and PhoneAutoLogin read; here it
        // holds the FIRST_START flag.
        preferences = activity.getSharedPreferences("LoginMemory", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, MResource.getIdByName(activity, "style", "AlertDialog_PopupWindow"));
        builder.setTitle(null);
        final Window window;
        // isVer picks layout and size. True gives dialog_change_acount at a third of the screen
        // width and two thirds of its height. False gives dialog_change_acount_ver at two thirds
        // of the width and a quarter of the height, so a 1080 by 2400 screen yields 1080 * 2 / 3 =
        // 720 by 2400 * 1 / 4 = 600 pixels.
        if (dalverexUtil.getInstance().isVer(activity)) {
            builder.setView(LayoutInflater.from(activity).inflate(
                    MResource.getIdByName(activity, "layout", "dialog_change_acount"), null));

            dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
            window = dialog.getWindow();
            if (window != null) {
                //设置弹出框的 宽 和 高
                int width = activity.getResources().getDisplayMetrics().widthPixels * 1 / 3;
                int height = activity.getResources().getDisplayMetrics().heightPixels * 2 / 3;
                window.setLayout(width, height);
            }

        } else {
            builder.setView(LayoutInflater.from(activity).inflate(
                    MResource.getIdByName(activity, "layout", "dialog_change_acount_ver"), null));

            dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.show();
            window = dialog.getWindow();
            if (window != null) {
                //设置弹出框的 宽 和 高
                int width = activity.getResources().getDisplayMetrics().widthPixels * 2 / 3;
                int height = activity.getResources().getDisplayMetrics().heightPixels * 1 / 4;
                window.setLayout(width, height);

            }

        }
        // Not cancelable, so the back key and outside taps do not close it; only the three views
        // bound below act.
        dialog.setCancelable(false);
        // Views are looked up after show(), once the dialog's content has been inflated. An id
        // missing from the layout leaves null, and the listener calls below then throw.
        confirmButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_confirm"));
        closeButton = dialog.findViewById(MResource.getIdByName(activity, "id", "img_close"));
        cancelView = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_cancel"));
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == MResource.getIdByName(activity, "id", "img_close")) {
            dialog.dismiss();
        } else if (view.getId() == MResource.getIdByName(activity, "id", "btn_confirm")) {

            // FIRST_START defaults to true when the key was never written, so in that case the
            // logout below is skipped.
            boolean isFirst = preferences.getBoolean("FIRST_START", true);

            Log.d("game_sdk", "onClick_isFirst: " + isFirst);

            // A false flag triggers the logout, and the flag is then set back to true, so a later
            // confirm skips logout until it is written false again.
            if (!isFirst) {
                TapLoginHelper.logout();
                preferences.edit().putBoolean("FIRST_START", true).apply();
            }

            // With the hook enabled, the dialog is dismissed and the listener receives code 101.
            // Otherwise restartApp runs without dismissing the dialog here.
            if (checkFunction) {
                dialog.dismiss();
                logOutListener.click("101","用户点击切换账号");
            } else {
                dalverexUtil.restartApp(activity);
            }

        }else if (view.getId() == MResource.getIdByName(activity, "id", "tv_cancel")){
            dialog.dismiss();
        }
    }
}
