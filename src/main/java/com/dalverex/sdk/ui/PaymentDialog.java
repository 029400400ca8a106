/*
 * Shows a non-cancelable purchase dialog for one sku, loads its details from the server and places
 * an order for the pay type the user taps. The constructor calls initView, which shows the dialog,
 * binds views and starts fetchProductInfo; a code "1" reply reaches messageHandler, which fills
 * the texts and toggles the points rows. A pay tap calls createOrder with type "1", "2" or "3" and
 * shows a loading dialog. The reply closes both dialogs and either opens PullPay or reports
 * through notifyPayResult. payListener is static, so results go to the listener of the most
 * recently constructed instance.
 */
package com.dalverex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverex.Jp.Listeners.CallBack;
import com.dalverex.Jp.Listeners.OnpayListener;
import com.dalverex.Jp.utils.LogUtil;
import com.dalverex.Jp.utils.MResource;
import com.dalverex.Jp.utils.OkhttpUtil;
import com.dalverex.Jp.utils.dalverexUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDialog implements View.OnClickListener {

    private Activity activity;
    private TextView productNameText;
    private TextView moneyText;
    private TextView discountMoneyText;
    private TextView pointsText;
    private TextView payPointsText;
    private Button wechatButton;
    private Button alipayButton;
    private ImageView backButton;
    private AlertDialog dialog;
    private LoadingDialog loadingDialog;
    private SharedPreferences preferences;
    /**
     * Code string of the last product-info reply; it is only read inside that callback.
     */
    private String resultCode;
    private String productName;
    private String extraText = "";
    private String amount;
    private String percent;
    private String money;
    private String points;
    private String payPoints;
    /**
     * Set from the product reply. "1" shows the three points rows; any other value hides them.
     */
    private String switchStatus;

    private LinearLayout pointsLayout;
    private LinearLayout pointsLayout2;
    private LinearLayout pointsLayout3;

    private String sku;
    private String serverId;
    private String roleId;
    /**
     * Game-side order reference, forwarded unchanged as cpOrder when the order is created.
     */
    private String cpOrder;



    /**
     * 支付监听
     */
    private static OnpayListener payListener;


    /**
     * 通知支付结果给游戏（1：成功；2：失败）
     */
    public static void notifyPayResult(int result_code){
        // Null until some PaymentDialog has been constructed; until then the result is only
        // logged.
        if (payListener == null) {
            LogUtil.w("没有监听到支付信息");
        } else {
            LogUtil.w("有监听的数据：" +result_code );
            // Only 1 and 2 reach the listener; any other code is logged and dropped.
            if (result_code == 1) {
                payListener.success("支付成功");
            } else if (result_code == 2){
                payListener.failed("支付失败");
            }
        }
    }


    public PaymentDialog(Activity activity, String sku, String cpOrder, String extraText, OnpayListener payListener) {
        this.activity = activity;
        this.payListener = payListener;
        preferences = activity.getSharedPreferences("LoginMemory", Context.MODE_PRIVATE);
        this.sku = sku;
        // Both default to empty strings when the preferences lack them, and they are read once
        // here rather than per request.
        this.roleId = preferences.getString("roleId","");
        this.serverId = preferences.getString("serverId","");
        this.cpOrder = cpOrder;
        this.extraText = extraText;
        // Constructing is enough to show the dialog and start the product request.
        initView();

    }



    /**
     * 获取商品信息
     */
    public void fetchProductInfo() {


        // An absent token gives an empty string, so the header becomes just "Bearer ".
        final String token = preferences.getString("access_token", "");

        HashMap<String, String> header = new HashMap<>();
        header.put("authorization", "Bearer " + token);

        HashMap<String, String> params = new HashMap<>();
        params.put("sku",sku);
        params.put("serverId",serverId);
        params.put("roleId",roleId);
        params.put("gameId", dalverexUtil.getInstance().GAME_ID);
        params.put("gameKey", dalverexUtil.getInstance().CLIENT_SECRET);
        params.put("gameVersion", dalverexUtil.getInstance().getVersionName(activity));
        params.put("sdkVersion", dalverexUtil.getInstance().SdkVersion);
        params.put("ssaid", dalverexUtil.getAndroidId(activity));
        params.put("oaid", dalverexUtil.getInstance().OAID);
        params.put("deviceName", dalverexUtil.getInstance().getSystemModel());
        params.put("clientType", "");

        // The reply is not applied to views in this callback; it is handed to messageHandler as a
        // message instead.
        OkhttpUtil.postHeader(dalverexUtil.getInstance().getProductInfo, header, params, new CallBack() {
            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    resultCode = jsonObject.getString("code");
                    // Only code "1" updates the dialog. Any other code logs msg and leaves the
                    // placeholders from initView in place.
                    if ("1".equals(resultCode)) {

                        Bundle bundle = new Bundle();
                        Message message = new Message();
                        bundle.putString("JsonParse", response);
                        message.setData(bundle);
                        // what = 1 matches the handler's only case. The raw reply travels in the
                        // bundle under JsonParse and is parsed again there.
                        message.what = 1;
                        messageHandler.sendMessage(message);

                    } else {
                        String msg = jsonObject.getString("msg");
                        LogUtil.k("获取商品信息失败" + msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A transport failure is ignored, so the placeholder texts stay and the pay views
            // remain tappable.
            @Override
            public void onError(Call call, Exception e, int id) {

            }
        });
    }


    /**
     * Sends one order request for the given type: "1" and "2" come from the two pay buttons, "3"
     * from the points text. Both dialogs close on every reply or error, unless parsing fails
     * before the dismiss calls run.
     */
    public void createOrder(String payType) {

        final String token = preferences.getString("access_token", "");

        HashMap<String, String> header = new HashMap<>();
        header.put("authorization", "Bearer " + token);

        HashMap<String, String> params = new HashMap<>();
        params.put("sku",sku);
        params.put("serverId",serverId);
        params.put("roleId",roleId);
        params.put("cpOrder",cpOrder);
        params.put("payType",payType);
        // extraText is passed through as cText.
        params.put("cText",extraText);
        params.put("gameId", dalverexUtil.getInstance().GAME_ID);
        params.put("gameKey", dalverexUtil.getInstance().CLIENT_SECRET);
        params.put("gameVersion", dalverexUtil.getInstance().getVersionName(activity));
        params.put("sdkVersion", dalverexUtil.getInstance().SdkVersion);
        params.put("ssaid", dalverexUtil.getAndroidId(activity));
        params.put("oaid", dalverexUtil.getInstance().OAID);
        params.put("deviceName", dalverexUtil.getInstance().getSystemModel());
        params.put("clientType", "");

        OkhttpUtil.postHeader(dalverexUtil.getInstance().selectPay, header, params, new CallBack() {
            @Override
            public void onResponse(String response, int id) {
                // Types 1 and 2 need a payment page. Both dialogs close; code "1" starts PullPay
                // with data.url and data.orderNo, any other code reports failure and shows msg.
                if ("1".equals(payType) || "2".equals(payType)){
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String code = jsonObject.getString("code");

                        if ("1".equals(code)) {
                            //获取支付地址
                            dismissLoadingDialog();
                            dialog.dismiss();
                            JSONObject data = jsonObject.getJSONObject("data");
                            String payUrl = data.getString("url");
                            String orderNo = data.getString("orderNo");
                            // PullPay receives the address and order number as the extras Payurl
                            // and orderNo; no result is reported on this path.
                            Intent intent = new Intent(activity, PullPay.class);
                            intent.putExtra("Payurl",payUrl);
                            intent.putExtra("orderNo",orderNo);
                            activity.startActivity(intent);

                        } else {
                            // A non-"1" code reports failure (2) before closing the dialogs and
                            // showing the server's msg.
                            notifyPayResult(2);
                            dialog.dismiss();
                            dismissLoadingDialog();
                            Toast.makeText(activity, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A parse failure here leaves both dialogs open, and no result is
                        // reported.
                        e.printStackTrace();
                    }
                }else {
                    // Type 3, paying with points, needs no payment page: a code "1" reply reports
                    // success at once.
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String code = jsonObject.getString("code");

                        if ("1".equals(code)) {
                            notifyPayResult(1);
                            //积分兑换成功提示
                            Toast.makeText(activity, MResource.getIdByName(activity,"string","jifen_tips2"), Toast.LENGTH_SHORT).show();
                            dismissLoadingDialog();
                            dialog.dismiss();

                        } else {
                            //游戏通知支付失败
                            notifyPayResult(2);
                            dialog.dismiss();
                            dismissLoadingDialog();
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(Call call, Exception e, int id) {
                //游戏通知支付失败
                notifyPayResult(2);
                // Transport errors report failure (2), close both dialogs and show a fixed
                // message.
                dismissLoadingDialog();
                dialog.dismiss();
                Toast.makeText(activity, "支付异常，请联系客服", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Does nothing when no loading dialog was ever created or it is already hidden.
     */
    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    /**
     * The no-argument Handler binds to the looper of the thread that creates it, which is the
     * thread running the PaymentDialog constructor.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle;

            switch (msg.what) {
                case 1:
                    bundle = msg.getData();
                    String result = bundle.getString("JsonParse");

                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // Every getString below runs before any setText. One missing key in data
                        // therefore throws and leaves all views showing their placeholders.
                        JSONObject data = jsonObject.getJSONObject("data");

                        productName = data.getString("name");
                        amount = data.getString("amount");
                        percent = data.getString("percent");
                        money = data.getString("money");
                        points = data.getString("points");
                        payPoints = data.getString("payPoints");
                        switchStatus = data.getString("switchStatus");

                        productNameText.setText(productName);
                        moneyText.setText(amount);
                        discountMoneyText.setText(money);
                        pointsText.setText(points);
                        // Only the points price gets a text suffix; amount and money are shown as
                        // sent.
                        payPointsText.setText(payPoints+"积分");
                        // Only the visibility of the three points rows depends on switchStatus;
                        // both branches set the same button backgrounds.
                        if ("1".equals(switchStatus)){
                            pointsLayout.setVisibility(View.VISIBLE);
                            pointsLayout2.setVisibility(View.VISIBLE);
                            pointsLayout3.setVisibility(View.VISIBLE);
                            wechatButton.setBackgroundResource(MResource.getIdByName(activity,"drawable","weixinzhifu2"));
                            alipayButton.setBackgroundResource(MResource.getIdByName(activity,"drawable","zhifubao2"));
                        }else {
                            pointsLayout.setVisibility(View.GONE);
                            pointsLayout2.setVisibility(View.GONE);
                            pointsLayout3.setVisibility(View.GONE);
                            wechatButton.setBackgroundResource(MResource.getIdByName(activity,"drawable","weixinzhifu2"));
                            alipayButton.setBackgroundResource(MResource.getIdByName(activity,"drawable","zhifubao2"));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                // Case 1 has no break and falls through to default, which only breaks.
                default:
                    break;
            }

        }

    };


    public void initView() {

        // Reads the preferences again; the constructor has already set the same file.
        preferences = activity.getSharedPreferences("LoginMemory", Context.MODE_PRIVATE);
        final Window window;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,MResource.getIdByName(activity,"style","AlertDialog_PopupWindow"));

        builder.setTitle(null);

        // isVer picks layout and placement. True gives dialog_payment centred vertically at half
        // the width and two thirds of the height. False gives dialog_payment_ver at the bottom,
        // full width and half the height, so on a 1080 by 2400 screen it is MATCH_PARENT wide by
        // 1200 pixels.
        if (dalverexUtil.getInstance().isVer(activity)){
            builder.setView(LayoutInflater.from(activity).inflate(MResource.getIdByName(activity, "layout", "dialog_payment"), null));

            dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            dialog.show();
            window = dialog.getWindow();
            if (window != null) {
                //设置弹出框的 宽 和 高
                int width = activity.getResources().getDisplayMetrics().widthPixels * 1 / 2;
                int height = activity.getResources().getDisplayMetrics().heightPixels * 2 / 3;
                window.setLayout(width,height);
            }

        }else {
            builder.setView(LayoutInflater.from(activity).inflate(MResource.getIdByName(activity, "layout", "dialog_payment_ver"), null));

            dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
            window = dialog.getWindow();
            if (window != null) {
                //设置弹出框的 宽 和 高
                int width = WindowManager.LayoutParams.MATCH_PARENT;
                int height = activity.getResources().getDisplayMetrics().heightPixels * 1 / 2;
                window.setLayout(width,height);
            }
        }

        // Not cancelable, so back and outside taps do nothing. The back image is the only way to
        // leave without ordering.
        dialog.setCancelable(false);

        // Views are looked up after show(), when the content exists. An id missing from the layout
        // gives null, and a later call on it throws.
        productNameText = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_product_name"));
        moneyText = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_much_money"));
        pointsText = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_jifen_num"));
        payPointsText = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_jifen_num2"));
        discountMoneyText = dialog.findViewById(MResource.getIdByName(activity, "id", "tv_much_money1"));
        wechatButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_wx"));
        alipayButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_zfb"));
        backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "img_back"));

        pointsLayout = dialog.findViewById(MResource.getIdByName(activity, "id", "layout_jifen"));
        pointsLayout2 = dialog.findViewById(MResource.getIdByName(activity, "id", "layout_jifen2"));
        pointsLayout3 = dialog.findViewById(MResource.getIdByName(activity, "id", "layout_jifen3"));

        wechatButton.setOnClickListener(this);
        alipayButton.setOnClickListener(this);
        // The points text doubles as the button for pay type 3.
        payPointsText.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Placeholders stay until messageHandler fills in the real values; the points texts get
        // none.
        productNameText.setText("获取失败");
        moneyText.setText("???");
        discountMoneyText.setText("???");

        // Fetched last, after every view is bound, because the handler writes to them.
        fetchProductInfo();
    }


    /**
     * Always shows a fresh instance, dismissing any existing one first, so this dialog has at most
     * one spinner up.
     */
    protected void showLoadingDialog() {
        if (loadingDialog == null) {

            loadingDialog = new LoadingDialog.Builder(activity).setCancelable(false).setCancelOutside(false).create();
        } else {
            loadingDialog.dismiss();
            loadingDialog = new LoadingDialog.Builder(activity).setCancelable(false).setCancelOutside(false).create();
        }
        loadingDialog.show();
    }


    @Override
    public void onClick(View view) {

        // payType stays empty only on the paths that return before createOrder.
        String payType = "";

        if (view.getId() == MResource.getIdByName(activity, "id", "btn_wx")) {
            payType = "1";
        } else if (view.getId() == MResource.getIdByName(activity, "id", "btn_zfb")) {
            payType = "2";
        } else if (view.getId() == MResource.getIdByName(activity, "id", "tv_jifen_num2")){
            payType = "3";
        } else if (view.getId() == MResource.getIdByName(activity, "id", "img_back")) {
            // Leaving through the back image reports failure straight to payListener, not through
            // notifyPayResult.
            dialog.dismiss();
            payListener.failed("支付失败");
            return;
        } else {
            // Taps on any other view are ignored.
            return;
        }

        // The request is sent before the spinner appears, and every reply path that closes the
        // dialog also calls dismissLoadingDialog.
        createOrder(payType);
        showLoadingDialog();

    }
}
