/*
 * The constructor shows the dialog at once and routes both buttons to onClick, which tells them
 * apart by resolved view id. The get-code button posts the phone with the game's id and key to
 * sendCode and toasts the server's msg. The login button adds the code and posts to Phone_login.
 * On code "1" the token, phone and "Auto_login" are committed to the "LoginMemory" preferences,
 * the dialog closes, and PhoneAutoLogin continues with the same listeners, service and ball.
 * showDialog is shared with RealNameDialog.
 */
package com.dalverex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dalverex.Jp.Listeners.CallBack;
import com.dalverex.Jp.Listeners.OnFloatLintener;
import com.dalverex.Jp.Listeners.OnLoginListener;
import com.dalverex.Jp.service.FloatViewService;
import com.dalverex.Jp.utils.MResource;
import com.dalverex.Jp.utils.OkhttpUtil;
import com.dalverex.Jp.utils.dalverexUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone login: the server sends a code to the phone, and the phone and code log the player in.
 * The login is then remembered and PhoneAutoLogin runs the session login and its rules.
 */
public class LoginDialog implements View.OnClickListener {
    private Activity activity;
    private OnLoginListener loginListener;
    /**
     * Passed on to PhoneAutoLogin untouched; dalverexSDK.Login gives null.
     */
    private OnFloatLintener floatListener;
    private FloatViewService floatViewService;
    /**
     * The ball and its service are only carried through to PhoneAutoLogin.
     */
    private FloatView floatView;
    private SharedPreferences preferences;
    private AlertDialog dialog;
    private EditText phoneEdit;
    private EditText codeEdit;

    public LoginDialog(Activity activity, OnLoginListener loginListener, OnFloatLintener floatListener, FloatViewService floatViewService, FloatView floatView) {
        this.activity = activity;
        this.loginListener = loginListener;
        this.floatListener = floatListener;
        this.floatViewService = floatViewService;
        this.floatView = floatView;
        preferences = activity.getSharedPreferences("LoginMemory", Context.MODE_PRIVATE);
        dialog = showDialog(activity, "dialog_login");
        // Views come from the inflated host layout by name; that layout must contain et_phone,
        // et_code, btn_get_code and btn_login.
        phoneEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "et_phone"));
        codeEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "et_code"));
        dialog.findViewById(MResource.getIdByName(activity, "id", "btn_get_code")).setOnClickListener(this);
        dialog.findViewById(MResource.getIdByName(activity, "id", "btn_login")).setOnClickListener(this);
    }

    /** Shows a layout in the SDK's dialog style that back can't dismiss, sized for the screen's orientation. */
    static AlertDialog showDialog(Activity activity, String layout) {
        // Inflated with a null parent, since AlertDialog supplies the container.
        AlertDialog dialog = new AlertDialog.Builder(activity, MResource.getIdByName(activity, "style", "AlertDialog_PopupWindow"))
                .setView(LayoutInflater.from(activity).inflate(MResource.getIdByName(activity, "layout", layout), null))
                .setCancelable(false)
                .create();
        dialog.show();
        // The width is set after show(), so it applies to the shown window. Landscape takes half
        // the screen (2400 px wide gives 1200); portrait takes five sixths (1080 gives 900).
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(dalverexUtil.getInstance().isVer(activity) ? width / 2 : width * 5 / 6,
                WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        final String phone = phoneEdit.getText().toString().trim();
        // The phone is checked first because both buttons need it.
        if (phone.isEmpty()) {
            Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shared by both requests; login adds only the code.
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("gameId", dalverexUtil.getInstance().GAME_ID);
        params.put("gameKey", dalverexUtil.getInstance().CLIENT_SECRET);

        // Compared with the id resolved at run time, since the SDK has no compiled ids for the
        // host's layouts.
        if (view.getId() == MResource.getIdByName(activity, "id", "btn_get_code")) {
            // No authorization header: the player has no token yet.
            OkhttpUtil.postHeader(dalverexUtil.getInstance().sendCode, new HashMap<String, String>(), params, new CallBack() {
                @Override
                public void onResponse(String response, int id) {
                    try {
                        Toast.makeText(activity, new JSONObject(response).getString("msg"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        // org.json errors, such as a body without msg, are only printed; the
                        // player sees nothing.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    Toast.makeText(activity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        String code = codeEdit.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        params.put("code", code);
        OkhttpUtil.postHeader(dalverexUtil.getInstance().Phone_login, new HashMap<String, String>(), params, new CallBack() {
            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject object = new JSONObject(response);
                    // getString turns a numeric code into text, so both 1 and "1" match.
                    if ("1".equals(object.getString("code"))) {
                        // commit writes before PhoneAutoLogin starts, and the "Auto_login" key
                        // makes the next dalverexSDK.Login skip this dialog.
                        preferences.edit()
                                .putString("access_token", object.getJSONObject("data").getString("access_token"))
                                .putString("Phone_num", phone)
                                .putBoolean("Auto_login", true)
                                .commit();
                        // Closed before the next step opens; on any other code the dialog stays
                        // open for another try.
                        dialog.dismiss();
                        new PhoneAutoLogin(activity, loginListener, floatListener, floatViewService, floatView);
                    } else {
                        Toast.makeText(activity, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Network failures only toast; the dialog stays open.
                Toast.makeText(activity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
