package com.landeria.sdk.xhigame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start: the game as Unity drives it, with the SDK server stand-in on this machine.
 * It calls the bridge's public methods as Unity would and taps only where a dialog waits for a
 * player; each message that reaches Unity is printed by the UnityPlayer stand-in.
 */
public class Example extends Harness {

    @Test
    public void run() throws Exception {
        // Launch: the privacy dialog is agreed to, and the SDK initialises.
        MainActivity activity = launch();
        activity.InitSDK();
        // The launch already sent one OnInitSucceed, and the explicit InitSDK call adds the
        // second.
        waitFor(() -> count("OnInitSucceed") == 2);

        // Login with phone and code, then real name; then the role enters server s1.
        enterGame(activity);

        // Pay for 60 gems with points.
        activity.Pay(pay("gem_60|example", "6"));
        Dialog payment = latest();
        // The name is polled for because it arrives from the server after the dialog is shown.
        waitFor(() -> "60钻石".equals(((TextView) view(payment, "tv_product_name")).getText().toString()));
        System.out.println("Payment dialog: " + ((TextView) view(payment, "tv_product_name")).getText()
                + ", points " + ((TextView) view(payment, "tv_jifen_num")).getText());
        tap(payment, "tv_jifen_num2");
        waitFor(() -> count("OnBuyProductSucceed") == 1);

        // Quit, confirmed.
        activity.OnGameQuit();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> count("OnGameQuitConfirmResult") == 1);
    }
}
