/*
 * Shows a fixed alert straight from the constructor; nothing keeps a reference to it.
 */
package com.dalverex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** Tells a minor that play is allowed only from 20:00 to 21:00; its one button ends the game. */
public class AntiAddictionDialog {

    public AntiAddictionDialog(final Activity activity) {
        // Not cancelable, so back and outside taps can't close it and its button is the only way
        // out; that button finishes the given activity.
        new AlertDialog.Builder(activity)
                .setTitle("防沉迷提示")
                .setMessage("根据防沉迷规定，未成年人仅可在每日20:00至21:00进入游戏。")
                .setCancelable(false)
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
