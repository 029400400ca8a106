/*
 * Robolectric tests of the account switch offered by the float ball, run through the shared
 * Harness helpers. They cover confirming after a full login, confirming when a game has set its
 * own logout listener, and the two ways of closing the dialog without a switch.
 */
package com.landeria.sdk.xhigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.dalverex.Jp.dalverexSDK;
import com.dalverex.sdk.ui.FloatView;
import com.taptap.sdk.TapLoginHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChangeAccountTest extends Harness {

    @Test
    public void tappingTheFloatBallOffersASwitchThatRestartsTheGame() {
        MainActivity activity = launch();
        loginAndRealName(activity, ADULT_ID);
        floatBall().performClick();
        tap(latest(), "btn_confirm");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGameListenerTakesTheSwitchAndATapTapLoginIsLoggedOut() {
        MainActivity activity = launch();
        List<String> codes = new ArrayList<>();
        dalverexSDK.mOnLogOutListener = (code, msg) -> codes.add(code);
        dalverexSDK.mCheckfuction = true;
        // FIRST_START is set to false first, so the test can see the switch set it back to true.
        LoginTest.memory().edit().putBoolean("FIRST_START", false).commit();
        // The logout counter is static, so the test compares it with its value before the tap.
        int logouts = TapLoginHelper.logoutCount;
        new FloatView(activity).performClick();
        Dialog dialog = latest();
        tap(dialog, "btn_confirm");
        // The listener gets exactly one code, "101", and no activity is started.
        assertEquals(List.of("101"), codes);
        assertFalse(dialog.isShowing());
        assertEquals(logouts + 1, TapLoginHelper.logoutCount);
        assertTrue(LoginTest.memory().getBoolean("FIRST_START", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closeAndCancelOnlyDismiss() {
        MainActivity activity = launch();
        // Both the close icon and the cancel text are tried, each on a fresh ball and dialog.
        for (String name : new String[]{"img_close", "tv_cancel"}) {
            new FloatView(activity).performClick();
            Dialog dialog = latest();
            tap(dialog, name);
            assertFalse(dialog.isShowing());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
