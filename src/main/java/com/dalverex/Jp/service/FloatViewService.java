/*
 * Keeps at most one float ball attached: showFloat first removes the ball shown before, then adds
 * the new one to the window manager of the activity that owns it, and hideFloat removes it through
 * that same activity.
 */
package com.dalverex.Jp.service;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.dalverex.sdk.ui.FloatView;

/** Puts the float ball over its activity's window, and takes it off again. */
public class FloatViewService {
    private FloatView shownView;

    public void showFloat(FloatView floatView) {
        hideFloat();
        // FLAG_NOT_FOCUSABLE keeps key input with the game's window beneath the ball.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Anchors the ball at the top-left corner of the window.
        params.gravity = Gravity.TOP | Gravity.START;
        ((Activity) floatView.getContext()).getWindowManager().addView(floatView, params);
        shownView = floatView;
    }

    public void hideFloat() {
        if (shownView != null) {
            ((Activity) shownView.getContext()).getWindowManager().removeView(shownView);
            shownView = null;
        }
    }
}
