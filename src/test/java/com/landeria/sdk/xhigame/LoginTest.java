package com.landeria.sdk.xhigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import sdkserver.SdkServer;

public class LoginTest extends Harness {

    /**
     * LoginMemory holds the phone, tokens, the Auto_login flag and the stored role, so tests read
     * it and seed it directly.
     */
    static SharedPreferences memory() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LoginMemory", Context.MODE_PRIVATE);
    }

    @Test
    public void newPlayerLogsInAndIsRememberedNextTime() throws Exception {
        MainActivity activity = launch();
        loginAndRealName(activity, ADULT_ID);
        // Message 0 is the init notice, so message 1 is the login result.
        JSONObject message = new JSONObject(UnityPlayer.messages.get(1));
        assertEquals("10001", message.getString("userId"));
        // The token given to Unity is the stored Phone_login_sign, while access_token is the
        // server's session token.
        assertEquals(memory().getString("Phone_login_sign", null), message.getString("token"));
        assertEquals(PHONE, memory().getString("Phone_num", null));
        assertEquals(server.player(PHONE).token, memory().getString("access_token", null));
        assertTrue(memory().getBoolean("Auto_login", false));
        assertTrue(floatBall() != null);

        MainActivity next = launch();
        Dialog before = latest();
        // With Auto_login stored, the next Login succeeds silently: no new dialog appears and a
        // second OnLoginSucceed arrives.
        next.Login();
        waitFor(() -> count("OnLoginSucceed") == 2);
        assertSame(before, latest());
    }

    @Test
    public void loginDialogRefusesEmptyFieldsAndAWrongCode() {
        MainActivity activity = launch();
        activity.Login();
        Dialog login = latest();
        tap(login, "btn_get_code");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, "et_phone", PHONE);
        tap(login, "btn_login");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // Empty fields are caught on the device with toasts, and no request reaches the server.
        assertEquals(0, server.requests);

        tap(login, "btn_get_code");
        waitFor(() -> server.codeFor(PHONE) != null);
        // The wrong code differs from the sent one in its first digit. For example, a sent code of
        // 123456 gets 200000, and 098765 gets 100000.
        type(login, "et_code", server.codeFor(PHONE).startsWith("1") ? "200000" : "100000");
        tap(login, "btn_login");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        assertEquals(1, count("OnInitSucceed"));
        // Only the init notice reached Unity, so a wrong code reports no failure to the game.
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void realNameRefusesEmptyFieldsAndABadIdNumber() {
        MainActivity activity = launch();
        loginWithCode(activity, PHONE);
        Dialog realName = waitForDialogWith("et_id_card");
        int requests = server.requests;
        type(realName, "et_name", "张三");
        tap(realName, "btn_submit");
        assertEquals("请输入姓名和身份证号", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.requests);
        type(realName, "et_id_card", "11010119901301123X");
        tap(realName, "btn_submit");
        waitFor(() -> "身份信息有误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(realName.isShowing());
        assertEquals(0, count("OnLoginSucceed"));
    }

    @Test
    public void minorPlaysOnlyFromEightToNine() {
        MainActivity activity = launch();
        String birth = LocalDate.now().minusYears(12).format(DateTimeFormatter.BASIC_ISO_DATE);
        // The ID carries a birth date exactly twelve years back, so the server computes age 12.
        loginAndRealName(activity, "110101" + birth + "0012");
        assertEquals(12, server.player(PHONE).age);
        TimeZone zone = TimeZone.getDefault();
        try {
            setClockTo(10);
            MainActivity morning = launch();
            morning.Login();
            // At 10:30 the minor's login is met by an AlertDialog with no phone field. Confirming
            // it finishes the activity, and no second login is reported.
            waitFor(() -> latest() instanceof AlertDialog && latest().isShowing() && view(latest(), "et_phone") == null);
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(morning.isFinishing());
            assertEquals(1, count("OnLoginSucceed"));

            // At 20:30, inside the allowed hour, the same minor logs in.
            setClockTo(20);
            launch().Login();
            waitFor(() -> count("OnLoginSucceed") == 2);
        } finally {
            // Restoring the zone keeps the shifted clock out of later tests.
            TimeZone.setDefault(zone);
        }
    }

    /** Picks a time zone in which it is now half past that hour. */
    static void setClockTo(int hour) {
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        // offset is the minutes to add to UTC, folded into -720..719. For example, at UTC 14:10
        // with hour 20: 1230 - 850 + 720 = 1100, mod 1440 stays 1100, minus 720 gives 380, which
        // is GMT+06:20, where it is 20:30.
        int offset = Math.floorMod(hour * 60 + 30 - utc.getHour() * 60 - utc.getMinute() + 720, 1440) - 720;
        // The GMT id is written with the sign apart from two-digit hours and minutes, so the
        // absolute offset is split.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    @Test
    public void networkErrorFailsAndAStaleTokenOpensTheLoginDialog() throws Exception {
        // A stored session is seeded so that Login takes the automatic path. With the server
        // stopped the request fails, Unity gets OnLoginFailed, and the flag is kept.
        memory().edit().putBoolean("Auto_login", true).putString("Phone_num", PHONE).putString("access_token", "stale").commit();
        MainActivity activity = launch();
        server.stop();
        activity.Login();
        waitFor(() -> count("OnLoginFailed") == 1);
        assertTrue(memory().contains("Auto_login"));

        server = new SdkServer(PORT);
        // On a fresh server the stale token matches no player, so the automatic login is refused:
        // the flag is cleared and the login dialog opens.
        activity.Login();
        waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(memory().contains("Auto_login"));
        assertTrue(view(waitForDialogWith("et_phone"), "btn_login") != null);
        assertEquals(0, count("OnLoginSucceed"));
    }
}
