/*
 * Logs the user in again with the phone number saved in the LoginMemory preferences, starting the
 * request as soon as it is constructed. A code "1" reply saves uid and sign and shows the float
 * view. It then goes through the real-name and age checks before calling onLoginSuccessful. Other
 * codes clear Auto_login and open a new LoginDialog. JSON errors and transport errors report
 * onLoginFailed.
 */
package com.dalverex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dalverex.Jp.Listeners.CallBack;
import com.dalverex.Jp.Listeners.OnFloatLintener;
import com.dalverex.Jp.Listeners.OnLoginListener;
import com.dalverex.Jp.Listeners.OnRealNameListener;
import com.dalverex.Jp.service.FloatViewService;
import com.dalverex.Jp.utils.LogUtil;
import com.dalverex.Jp.utils.MD5Utils;
import com.dalverex.Jp.utils.MResource;
import com.dalverex.Jp.utils.OkhttpUtil;
import com.dalverex.Jp.utils.dalverexUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机二次登录
 */
public class PhoneAutoLogin {
    private SharedPreferences preferences;
    private OnLoginListener loginListener;
    private OnFloatLintener floatListener;
    private FloatViewService floatViewService;
    private FloatView floatView;
    private Activity activity;

    public PhoneAutoLogin(Activity activity, OnLoginListener loginListener, OnFloatLintener floatListener, FloatViewService floatViewService, FloatView floatView) {
        this.floatListener = floatListener;
        this.floatViewService = floatViewService;
        this.floatView = floatView;
        this.loginListener = loginListener;
        // With no listener nothing else happens: activity and preferences stay unset and no
        // request is sent.
        if (loginListener == null) {
            LogUtil.k("手机二次登录监听失败");
            return;
        }
        this.activity = activity;
        preferences = activity.getSharedPreferences("LoginMemory", Context.MODE_PRIVATE);
        secondPhoneLogin();
    }


    private void secondPhoneLogin() {
        final HashMap<String, String> params = new HashMap<>();

        final SharedPreferences.Editor editor = preferences.edit();

        final String token = preferences.getString("access_token", "");
        // An absent number is sent as an empty mobile value.
        final String phone = preferences.getString("Phone_num","");

        params.put("mobile", phone);
        // The sign is computed by MD5Utils.createSign from the phone number and a fixed key
        // string.
        params.put("sign", MD5Utils.createSign(phone, "YOUR_PHONE_SIGN_KEY"));
        params.put("gameId", dalverexUtil.getInstance().GAME_ID);
        params.put("gameKey", dalverexUtil.getInstance().CLIENT_SECRET);
        params.put("gameVersion", dalverexUtil.getInstance().getVersionName(activity));
        params.put("sdkVersion", dalverexUtil.getInstance().SdkVersion);
        params.put("ssaid", dalverexUtil.getAndroidId(activity));
        params.put("oaid", dalverexUtil.getInstance().OAID);
        params.put("deviceName", dalverexUtil.getInstance().getSystemModel());
        params.put("clientType", "");


        HashMap<String, String> header = new HashMap<>();
        header.put("authorization", "Bearer " + token);


        OkhttpUtil.postHeader(dalverexUtil.getInstance().Second_Phone_login, header, params, new CallBack() {
            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject object = new JSONObject(response);
                    String code = object.getString("code");
                    String msg = object.getString("msg");
                    // A non-"1" code gets a new object with empty uid and sign, so the two
                    // getString calls below cannot throw.
                    JSONObject data = "1".equals(code) ? object.getJSONObject("data") : new JSONObject().put("uid", "").put("sign", "");
                    final String uid = data.getString("uid");
                    final String sign = data.getString("sign");
                    // uid and sign are saved whatever the code; a failure, which may come without
                    // data, saves them empty.
                    editor.putString("Phone_login_userId", uid).commit();
                    // Both commits go through the same editor, and each commit writes
                    // synchronously.
                    editor.putString("Phone_login_sign", sign).commit();


                    if ("1".equals(code)) {
                        // The float view is shown before the real-name check, so it appears even
                        // when login is held back below.
                        if (floatViewService != null) {
                            floatViewService.showFloat(floatView);
                        }

                        // A missing isReal key throws into the catch, which reports failure after
                        // uid and sign were saved and the float view shown.
                        Boolean isReal = data.getBoolean("isReal");
                        if (!isReal) {
                            // Without real-name status, login waits on RealNameDialog. Its success
                            // reports the login; its fail does nothing, so the listener hears no
                            // result.
                            new RealNameDialog(activity, new OnRealNameListener() {
                                @Override
                                public void success() {
                                    loginListener.onLoginSuccessful(uid, sign);
                                }

                                @Override
                                public void fail() {

                                }
                            });
                        } else if (isReal) {
                            //获取年龄
                            int age = Integer.parseInt(data.getString("age"));

                            //判断是否是成年人
                            if (age > 0 && age < 18) {

                                //判断是否是晚八到九点
                                boolean inEightToNine = dalverexUtil.getInstance().compareTime("20:00:00", "21:00:00");

                                if (!inEightToNine) {
                                    new AntiAddictionDialog(activity);

                                } else {
                                    // Both success paths call updateGametime with the token and
                                    // true before reporting the login.
                                    dalverexUtil.getInstance().updateGametime(token, activity, true);
                                    LogUtil.k("userid" + uid);
                                    loginListener.onLoginSuccessful(uid, sign);
                                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "login_success"), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                dalverexUtil.getInstance().updateGametime(token, activity, true);
                                LogUtil.k("userid" + uid);
                                loginListener.onLoginSuccessful(uid, sign);
                                Toast.makeText(activity, MResource.getIdByName(activity, "string", "login_success"), Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {

                        //二次登录失败之后把自动登录给去掉,重新登录
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        // Auto_login is removed, then LoginDialog is opened with the same
                        // listeners and float objects.
                        editor.remove("Auto_login").commit();
                        new LoginDialog(activity, loginListener, floatListener, floatViewService, floatView);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply reports a generic login failure; uid and sign may already
                    // have been saved by then.
                    loginListener.onLoginFailed("登录失败");
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Transport failures report a network error message, and nothing is saved.
                loginListener.onLoginFailed("网络异常，请稍后再试");
            }
        });


    }

}
