package com.landeria.sdk.xhigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalverex.sdk.ui.PullPay;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends Harness {

    static String text(Dialog dialog, String name) {
        return ((TextView) view(dialog, name)).getText().toString();
    }

    static Dialog openPayment(MainActivity activity, String sku) throws Exception {
        activity.Pay(pay(sku + "|extra", "6"));
        Dialog payment = latest();
        // Waits until the name is no longer the failure text; refused lookups keep that text, as
        // the last test shows.
        waitFor(() -> !text(payment, "tv_product_name").equals("获取失败"));
        return payment;
    }

    @Test
    public void pointsPayWithTheStoredRoleSpendsPoints() throws Exception {
        MainActivity activity = launch();
        enterGame(activity);
        // Entering the game stores the role in LoginMemory, and the payment is then made with that
        // role.
        assertEquals("r1", LoginTest.memory().getString("roleId", null));
        assertEquals("s1", LoginTest.memory().getString("serverId", null));
        Dialog payment = openPayment(activity, "gem_60");
        assertEquals("60钻石", text(payment, "tv_product_name"));
        assertEquals("6", text(payment, "tv_much_money"));
        // tv_jifen_num shows the player's 100 starting points and tv_jifen_num2 the 60-point
        // price.
        assertEquals("100", text(payment, "tv_jifen_num"));
        assertEquals("60积分", text(payment, "tv_jifen_num2"));
        assertEquals(View.VISIBLE, view(payment, "layout_jifen").getVisibility());
        tap(payment, "tv_jifen_num2");
        waitFor(() -> count("OnBuyProductSucceed") == 1);
        assertEquals("积分兑换成功", ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isShowing());
        // Spending 60 of the 100 points leaves 40.
        assertEquals(40, server.player(PHONE).points);

        tap(openPayment(activity, "gem_60"), "tv_jifen_num2");
        // A second 60-point purchase with only 40 points left is refused.
        waitFor(() -> count("OnBuyProductFailed") == 1);
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        JSONObject failed = new JSONObject(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        // The failure message carries rc 0, and the points are left untouched.
        assertEquals(0, failed.getInt("rc"));
        assertEquals(40, server.player(PHONE).points);
    }

    @Test
    public void walletPaymentIsCheckedWhenThePlayerLeavesThePage() throws Exception {
        MainActivity activity = launch();
        enterGame(activity);
        tap(openPayment(activity, "gem_60"), "btn_wx");
        // btn_wx starts PullPay for a new order. Leaving it unpaid reports a failure and finishes
        // the page.
        PullPay unpaid = leavePage(activity, false);
        waitFor(() -> count("OnBuyProductFailed") == 1);
        assertTrue(unpaid.isFinishing());

        tap(openPayment(activity, "gem_300"), "btn_zfb");
        leavePage(activity, true);
        waitFor(() -> count("OnBuyProductSucceed") == 1);
        // gem_300 was paid through the page, not with points, so the points stay at 100.
        assertEquals(100, server.player(PHONE).points);
    }

    /** Opens PullPay as the dialog starts it, pays the order through the billing stand-in if asked, and presses back. */
    PullPay leavePage(MainActivity activity, boolean paid) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the array keeps the one found
        // for use after the loop.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        String orderNo = started[0].getStringExtra("orderNo");
        assertEquals("http://127.0.0.1:18980/pay?orderNo=" + orderNo, started[0].getStringExtra("Payurl"));
        if (paid) {
            server.markPaid(orderNo);
        }
        // Robolectric records started activities without running them, so PullPay is built here
        // from the captured intent. Backing out of it is what triggers the order check.
        PullPay pullPay = Robolectric.buildActivity(PullPay.class, started[0]).setup().get();
        pullPay.onBackPressed();
        return pullPay;
    }

    @Test
    public void backingOutAndADecimalPriceFail() throws Exception {
        MainActivity activity = launch();
        enterGame(activity);
        Dialog payment = openPayment(activity, "gem_60");
        int requests = server.requests;
        tap(payment, "img_back");
        // Backing out of the payment dialog fails at once on the device, without a request.
        assertEquals(1, count("OnBuyProductFailed"));
        assertFalse(payment.isShowing());
        assertEquals(requests, server.requests);

        try {
            activity.Pay(pay("gem_60|extra", "6.00"));
            fail();
        } catch (NumberFormatException expected) {
            // The decimal price throws from Pay before any dialog opens, so the latest dialog is
            // still the earlier one.
            assertSame(payment, latest());
        }
    }

    @Test
    public void productIsRefusedWithoutTheRoleOrForAnUnknownSku() throws Exception {
        MainActivity activity = launch();
        loginAndRealName(activity, ADULT_ID);
        int requests = server.requests;
        activity.SubmitUserInfo(role("2", "levelUp"));
        // Neither the levelUp event nor the throwing call with a non-numeric vip stores a role or
        // sends a request.
        try {
            activity.SubmitUserInfo(role("v2", "enterServer"));
            fail();
        } catch (NumberFormatException expected) {
            assertNull(LoginTest.memory().getString("roleId", null));
            assertEquals(requests, server.requests);
        }

        activity.Pay(pay("gem_60|extra", "6"));
        Dialog noRole = latest();
        // Without a role the product lookup is still sent, and it adds one request.
        waitFor(() -> server.requests == requests + 1);
        activity.SubmitUserInfo(role("2", "enterServer"));
        waitFor(() -> "r1".equals(server.player(PHONE).roleId));
        activity.Pay(pay("gem_999|extra", "6"));
        Dialog unknown = latest();
        // Three requests in all: the refused lookup, the role, and the unknown sku's lookup.
        waitFor(() -> server.requests == requests + 3);
        // Choosing a wallet for the unknown product asks the server, which refuses the sku. The
        // dialog closes and a failure is reported.
        tap(unknown, "btn_wx");
        waitFor(() -> count("OnBuyProductFailed") == 1);
        assertEquals("商品不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(unknown.isShowing());
        assertFalse(latest().isShowing());
        // Once a product asked for later is shown, the two refusals have been handled too.
        openPayment(activity, "gem_60");
        // Both refused lookups leave the failure name and ??? in place of the price.
        for (Dialog payment : new Dialog[]{noRole, unknown}) {
            assertEquals("获取失败", text(payment, "tv_product_name"));
            assertEquals("???", text(payment, "tv_much_money"));
        }
    }
}
