/*
 * Launched with an "orderNo" and a "Payurl" extra; onCreate loads that URL into a full-screen
 * WebView. Back is the way out: it posts the order number with the token and the game's
 * credentials to orderStatus, passes 1 or 2 to PaymentDialog.notifyPayResult, and only then
 * finishes.
 */
package com.dalverex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalverex.Jp.Listeners.CallBack;
import com.dalverex.Jp.utils.OkhttpUtil;
import com.dalverex.Jp.utils.dalverexUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the payment page that the server issued for an order. When the player leaves it, the
 * server is asked whether the order was paid, and PaymentDialog tells the game.
 */
public class PullPay extends Activity {
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // JavaScript is turned on for the payment page, and a plain WebViewClient makes links load
        // in this WebView instead of an outside browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        orderNo = getIntent().getStringExtra("orderNo");
        webView.loadUrl(getIntent().getStringExtra("Payurl"));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed isn't called, so the activity stays until the server answers.
        HashMap<String, String> header = new HashMap<>();
        header.put("authorization", "Bearer " + getSharedPreferences("LoginMemory", Context.MODE_PRIVATE).getString("access_token", ""));
        HashMap<String, String> params = new HashMap<>();
        params.put("orderNo", orderNo);
        params.put("gameId", dalverexUtil.getInstance().GAME_ID);
        params.put("gameKey", dalverexUtil.getInstance().CLIENT_SECRET);
        OkhttpUtil.postHeader(dalverexUtil.getInstance().orderStatus, header, params, new CallBack() {
            @Override
            public void onResponse(String response, int id) {
                try {
                    // 1 only when the server's code is "1"; a malformed body, any other code or a
                    // network error all give 2.
                    PaymentDialog.notifyPayResult("1".equals(new JSONObject(response).getString("code")) ? 1 : 2);
                } catch (JSONException e) {
                    PaymentDialog.notifyPayResult(2);
                }
                finish();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                PaymentDialog.notifyPayResult(2);
                finish();
            }
        });
    }
}
