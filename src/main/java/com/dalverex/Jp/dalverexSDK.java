/*
 * Static state ties the SDK together. sdkInitialize fills dalverexUtil's settings and URLs from
 * the manifest, keeps the activity, and creates the FloatViewService that every login dialog
 * receives. Login then chooses PhoneAutoLogin or LoginDialog by the "Auto_login" key in the
 * "LoginMemory" preferences, which LoginDialog writes after a first success. SelectRole reads the
 * access token from the same preferences and needs sdkInitialize to have run, because it uses the
 * kept activity. All server calls go through OkhttpUtil and answer on the main thread.
 */
package com.dalverex.Jp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dalverex.Jp.Listeners.CallBack;
import com.dalverex.Jp.Listeners.OnLogOutListener;
import com.dalverex.Jp.Listeners.OnLoginListener;
import com.dalverex.Jp.Listeners.OnpayListener;
import com.dalverex.Jp.service.FloatViewService;
import com.dalverex.Jp.utils.LogUtil;
import com.dalverex.Jp.utils.OkhttpUtil;
import com.dalverex.Jp.utils.dalverexUtil;
import com.dalverex.sdk.ui.FloatView;
import com.dalverex.sdk.ui.LoginDialog;
import com.dalverex.sdk.ui.PaymentDialog;
import com.dalverex.sdk.ui.PhoneAutoLogin;

import java.util.HashMap;

import okhttp3.Call;

/**
 * The SDK's entry point: initialisation from the manifest's settings, login, role data and
 * payment.
 */
public class dalverexSDK {
    /** A game that switches accounts itself sets this listener and mCheckfuction. */
    public static OnLogOutListener mOnLogOutListener;
    public static boolean mCheckfuction = false;
    /**
     * Created by sdkInitialize and handed to every login dialog; until sdkInitialize runs it is
     * null and onDestroy does nothing.
     */
    public static FloatViewService mFloatViewService;

    private static dalverexSDK instance;
    /**
     * The activity given to sdkInitialize; SelectRole reads preferences through it, so SelectRole
     * needs sdkInitialize to have set it.
     */
    private static Activity mActivity;

    /**
     * Lazily creates the one instance; synchronized so two threads asking at once still get the
     * same object.
     */
    public static synchronized dalverexSDK getInstance() {
        if (instance == null) {
            instance = new dalverexSDK();
        }
        return instance;
    }

    /** Reads the game id, the game key and the server's address from the manifest's meta-data. */
    public static void sdkInitialize(Activity activity) {
        mActivity = activity;
        try {
            // GET_META_DATA is needed, or ApplicationInfo.metaData is left null.
            Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            dalverexUtil util = dalverexUtil.getInstance();
            // meta.get with String.valueOf is used rather than getString because a manifest value
            // made only of digits is stored as an Integer, and Bundle.getString returns null for
            // it; a missing key becomes the text "null".
            util.GAME_ID = String.valueOf(meta.get("DALVEREX_GAME_ID"));
            util.CLIENT_SECRET = String.valueOf(meta.get("DALVEREX_GAME_KEY"));
            // The server address must be a string value; every endpoint URL is built from it here.
            util.setServer(meta.getString("DALVEREX_SERVER"));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w("sdkInitialize: " + e);
        }
        // Created after the settings, also when reading them failed.
        mFloatViewService = new FloatViewService();
    }

    /** A remembered login is renewed at once; otherwise the login dialog opens. */
    public void Login(Activity activity, OnLoginListener loginListener) {
        // LoginDialog stores the token and "Auto_login" in these same preferences after a
        // successful login.
        SharedPreferences preferences = activity.getSharedPreferences("LoginMemory", Context.MODE_PRIVATE);
        // A fresh ball is made for this activity on every call and handed to the chosen dialog
        // with the service.
        FloatView floatView = new FloatView(activity);
        // contains tests only that the key exists, so a stored false still selects PhoneAutoLogin.
        if (preferences.contains("Auto_login")) {
            new PhoneAutoLogin(activity, loginListener, null, mFloatViewService, floatView);
        } else {
            new LoginDialog(activity, loginListener, null, mFloatViewService, floatView);
        }
    }

    /** Stores the role for PaymentDialog and reports it to the server. */
    public void SelectRole(String serverId, String roleId, String level, String vip, String roleName, String serverName) {
        SharedPreferences preferences = mActivity.getSharedPreferences("LoginMemory", Context.MODE_PRIVATE);
        // commit writes synchronously, so the role and server are stored before the request goes
        // out or a payment reads them.
        preferences.edit().putString("roleId", roleId).putString("serverId", serverId).commit();

        HashMap<String, String> header = new HashMap<>();
        // The token LoginDialog saved; before any login it is empty and the header is just "Bearer
        // ".
        header.put("authorization", "Bearer " + preferences.getString("access_token", ""));
        HashMap<String, String> params = new HashMap<>();
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("level", level);
        params.put("vip", vip);
        params.put("roleName", roleName);
        params.put("serverName", serverName);
        // Every request carries the game id and key as form fields besides its own data.
        params.put("gameId", dalverexUtil.getInstance().GAME_ID);
        params.put("gameKey", dalverexUtil.getInstance().CLIENT_SECRET);
        // The result is only logged; a failed report never reaches the game.
        OkhttpUtil.postHeader(dalverexUtil.getInstance().roleInfo, header, params, new CallBack() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.k("SelectRole: " + response);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.w("SelectRole failed: " + e);
            }
        });
    }

    /**
     * Only creates PaymentDialog with the order data; nothing is checked here.
     */
    public void Payment(Activity activity, String sku, String cpOrder, String extraInfo, OnpayListener payListener) {
        new PaymentDialog(activity, sku, cpOrder, extraInfo, payListener);
    }

    /** Takes the float ball off the screen when it is shown. */
    public void onDestroy() {
        // Checked because sdkInitialize may not have run; hideFloat itself does nothing when no
        // ball is shown.
        if (mFloatViewService != null) {
            mFloatViewService.hideFloat();
        }
    }
}
