package com.landeria.sdk.xhigame;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dalverex.Jp.dalverexSDK;
import com.dalverex.Jp.utils.MResource;
import com.dalverex.sdk.ui.FloatView;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** What the example and the tests share: the server stand-in, and doing a player's and Unity's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /** The port of the manifest's DALVEREX_SERVER. */
    static final int PORT = 18980;
    static final String PHONE = "13800138000";
    static final String ADULT_ID = "110101199001011234";
    protected SdkServer server;

    @Before
    public void startServer() throws Exception {
        server = new SdkServer(PORT);
        UnityPlayer.messages.clear();
        dalverexSDK.mCheckfuction = false;
        dalverexSDK.mOnLogOutListener = null;
    }

    @After
    public void stopServer() {
        // Stopping the server frees PORT for the next test's server.
        server.stop();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the bridge from a thread of its own, as Unity does, then runs what it posted. */
    static void onUnityThread(Runnable call) {
        // The array lets the handler lambda record a throwable from the other thread. Rethrowing
        // it after join makes an exception in the bridge call fail the test instead of dying with
        // the thread.
        Throwable[] thrown = new Throwable[1];
        Thread unity = new Thread(call);
        unity.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        unity.start();
        try {
            unity.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Idling afterwards runs what the call posted to the main thread, such as a toast, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int count(String functionName) {
        int n = 0;
        for (String message : UnityPlayer.messages) {
            // A message counts only when its JSON holds the exact unspaced pair, closing quote
            // included. For example, OnInitSucceed matches {"functionName":"OnInitSucceed",...}
            // but would not match a name such as OnInitSucceeded.
            n += message.contains("\"functionName\":\"" + functionName + "\"") ? 1 : 0;
        }
        return n;
    }

    static Dialog latest() {
        // Idling first lets a dialog that was just posted be created, so it is the one returned;
        // with no dialog shown yet the result is null.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> T view(Dialog dialog, String name) {
        // Ids are looked up by name at run time through MResource. A view that is not in the
        // dialog gives null, which waitForDialogWith and the minor test rely on to tell dialogs
        // apart.
        return dialog.findViewById(MResource.getIdByName(dialog.getContext(), "id", name));
    }

    static void type(Dialog dialog, String name, String text) {
        ((TextView) view(dialog, name)).setText(text);
    }

    static void tap(Dialog dialog, String name) {
        // performClick runs the listener directly, and idling then carries out what it posted,
        // such as showing the next dialog.
        view(dialog, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the AlertDialog on top. */
    static void press(int button) {
        ((AlertDialog) latest()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the game and agrees to the privacy dialog when it shows. */
    static MainActivity launch() {
        // Counting first lets launch work for a later launch in the same test, when earlier
        // OnInitSucceed messages are already there.
        int before = count("OnInitSucceed");
        Dialog previous = ShadowDialog.getLatestDialog();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the player has agreed, a later launch shows no dialog (LaunchTest checks this). The
        // latest dialog is then still the previous one, so nothing is tapped.
        if (latest() != previous) {
            tap(latest(), "btn_agree");
        }
        waitFor(() -> count("OnInitSucceed") > before);
        return activity;
    }

    /** Logs in through the login dialog with the code that the SMS stand-in shows. */
    void loginWithCode(MainActivity activity, String phone) {
        activity.Login();
        Dialog login = latest();
        type(login, "et_phone", phone);
        tap(login, "btn_get_code");
        waitFor(() -> server.codeFor(phone) != null);
        type(login, "et_code", server.codeFor(phone));
        tap(login, "btn_login");
        // The dialog closing marks a successful login. A wrong code keeps it open, so this would
        // time out.
        waitFor(() -> !login.isShowing());
    }

    /** A new player logs in and real-names with that ID number. */
    void loginAndRealName(MainActivity activity, String idCard) {
        int before = count("OnLoginSucceed");
        loginWithCode(activity, PHONE);
        // For a new player the real-name dialog follows the login, and it is told apart by its
        // et_id_card field.
        Dialog realName = waitForDialogWith("et_id_card");
        type(realName, "et_name", "张三");
        type(realName, "et_id_card", idCard);
        tap(realName, "btn_submit");
        waitFor(() -> count("OnLoginSucceed") > before);
    }

    /** A new adult player logs in, then enters server s1 as role r1. */
    void enterGame(MainActivity activity) throws Exception {
        loginAndRealName(activity, ADULT_ID);
        activity.SubmitUserInfo(role("2", "enterServer"));
        // The role reaches the server only when SubmitUserInfo's request lands, and the payment
        // lookups later check it.
        waitFor(() -> "r1".equals(server.player(PHONE).roleId));
    }

    /**
     * sceneId gives the kind of role event. PaymentTest shows that a levelUp event sends nothing
     * and that a non-numeric vip makes SubmitUserInfo throw NumberFormatException.
     */
    static String role(String vip, String sceneId) {
        return "{\"serverId\":\"s1\",\"serverName\":\"一区\",\"roleName\":\"勇者\",\"roleId\":\"r1\","
                + "\"balance\":\"0\",\"vip\":\"" + vip + "\",\"level\":\"10\",\"forceId\":\"0\",\"roleCreateTime\":\"0\","
                + "\"sex\":\"0\",\"power\":\"100\",\"sceneId\":\"" + sceneId + "\"}";
    }

    /** The float ball on screen, or null. */
    static FloatView floatBall() {
        // Every window's views are scanned, because the ball is added to the window manager, not
        // to a dialog or the activity's layout.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof FloatView) {
                return (FloatView) view;
            }
        }
        return null;
    }

    static Dialog waitForDialogWith(String viewName) {
        // latest() is asked afresh for each check rather than held, since a newer dialog may
        // appear between polls.
        waitFor(() -> latest() != null && latest().isShowing() && view(latest(), viewName) != null);
        return latest();
    }

    /**
     * The bridge parses price as an integer, so "6.00" throws NumberFormatException (PaymentTest).
     * The part of extraInfo before the bar picks the product, as in gem_60|extra.
     */
    static String pay(String extraInfo, String price) {
        return "{\"productId\":\"1\",\"billno\":\"cp-1\",\"roleId\":\"r1\",\"roleName\":\"勇者\",\"level\":\"10\","
                + "\"serverId\":\"s1\",\"serverName\":\"一区\",\"balance\":\"0\",\"currency\":\"CNY\",\"vip\":\"2\","
                + "\"price\":\"" + price + "\",\"productName\":\"钻石\",\"extraInfo\":\"" + extraInfo + "\"}";
    }
}
