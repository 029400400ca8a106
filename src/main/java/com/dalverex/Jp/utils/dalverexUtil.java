/*
 * One shared instance holds the game id, key and endpoint URLs, which the dialogs read for every
 * request; the URLs stay null until setServer runs. The remaining methods read device facts
 * (version name, Android id, model, orientation), restart the app, test a daily time window and
 * report a login to the game-time endpoint.
 */
package com.dalverex.Jp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import com.dalverex.Jp.Listeners.CallBack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;

/**
 * The SDK's settings, read from the manifest by dalverexSDK.sdkInitialize, the server's URLs, and
 * the device and time helpers that the dialogs share.
 */
public class dalverexUtil {
    private static dalverexUtil instance;

    /**
     * Empty until sdkInitialize copies it from the manifest.
     */
    public String GAME_ID = "";
    public String CLIENT_SECRET = "";
    public String SdkVersion = "1.0.0";
    // No OAID provider is linked, so it is sent empty.
    public String OAID = "";

    /**
     * Endpoint URLs: all null until setServer runs, and each is the server address followed by a
     * fixed path.
     */
    public String sendCode;
    public String Phone_login;
    public String Second_Phone_login;
    public String realName;
    public String gameTime;
    public String roleInfo;
    public String getProductInfo;
    public String selectPay;
    public String orderStatus;

    public static synchronized dalverexUtil getInstance() {
        if (instance == null) {
            instance = new dalverexUtil();
        }
        return instance;
    }

    /** Builds every server URL from the server's address, e.g. http://127.0.0.1:18980. */
    public void setServer(String server) {
        sendCode = server + "/api/sendCode";
        Phone_login = server + "/api/phoneLogin";
        Second_Phone_login = server + "/api/secondLogin";
        realName = server + "/api/realName";
        gameTime = server + "/api/gameTime";
        roleInfo = server + "/api/roleInfo";
        getProductInfo = server + "/api/productInfo";
        selectPay = server + "/api/selectPay";
        orderStatus = server + "/api/orderStatus";
    }

    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version name when the package can't be found.
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        // Sent as "ssaid" by updateGametime.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSystemModel() {
        return Build.MODEL;
    }

    /** True in landscape: the plain layouts are sized for a landscape screen, the _ver ones for portrait. */
    public boolean isVer(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Starts the app's launch activity anew in a cleared task and finishes the current one. */
    public static void restartApp(Activity activity) {
        // getLaunchIntentForPackage finds the app's launcher activity; CLEAR_TASK together with
        // NEW_TASK removes every activity of the task before the new one starts, which
        // ChangeAccountTest checks.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** True when the time of day now lies between start and end, both HH:mm:ss. */
    public boolean compareTime(String start, String end) {
        // Locale.US keeps the digits ASCII, and zero-padded HH:mm:ss strings sort the same way as
        // the times, so string comparison works: at 20:30:00, start "20:00:00" and end "21:00:00"
        // give true. Both ends count, and start must not be later than end.
        String now = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        return now.compareTo(start) >= 0 && now.compareTo(end) <= 0;
    }

    /** Reports the login to the server's game-time endpoint; second marks a remembered login. */
    public void updateGametime(String token, Activity activity, boolean second) {
        HashMap<String, String> header = new HashMap<>();
        header.put("authorization", "Bearer " + token);
        HashMap<String, String> params = new HashMap<>();
        params.put("second", second ? "1" : "0");
        params.put("gameId", GAME_ID);
        params.put("gameKey", CLIENT_SECRET);
        params.put("ssaid", getAndroidId(activity));
        // Only logged, like SelectRole's report; the caller learns nothing of the outcome.
        OkhttpUtil.postHeader(gameTime, header, params, new CallBack() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.k("updateGametime: " + response);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtil.w("updateGametime failed: " + e);
            }
        });
    }
}
