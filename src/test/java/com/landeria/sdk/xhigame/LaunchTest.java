package com.landeria.sdk.xhigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalverex.Jp.dalverexSDK;
import com.dalverex.Jp.utils.dalverexUtil;
import com.dalverex.sdk.ui.FloatView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends Harness {

    @Test
    public void agreeingInitialisesFromTheManifestAndLaterLaunchesSkipTheDialog() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog privacy = latest();
        assertEquals("个人隐私保护指引", ((TextView) view(privacy, "tv_title")).getText().toString());
        // Before the player agrees, a Login from Unity's thread is refused with a toast rather
        // than run.
        onUnityThread(first::Login);
        assertEquals("SDK初始化中,稍后再试", ShadowToast.getTextOfLatestToast());
        tap(privacy, "btn_agree");
        waitFor(() -> count("OnInitSucceed") == 1);
        // The first message Unity gets is the init notice, in exactly this JSON form.
        assertEquals("{\"functionName\":\"OnInitSucceed\",\"SdkName\":\"new_dalverex\"}", com.unity3d.player.UnityPlayer.messages.get(0));
        dalverexUtil util = dalverexUtil.getInstance();
        assertEquals("g1001", util.GAME_ID);
        assertEquals("xhigame-client-key", util.CLIENT_SECRET);
        // The manifest's DALVEREX_SERVER is the base of this URL, which is why PORT appears in it.
        assertEquals("http://127.0.0.1:18980/api/secondLogin", util.Second_Phone_login);
        assertTrue(dalverexSDK.mFloatViewService != null);

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No privacy dialog appears on the second launch, so the latest one is still the first.
        // Initialisation still happens by itself and brings the count to 2.
        assertSame(privacy, latest());
        waitFor(() -> count("OnInitSucceed") == 2);
        later.InitSDK();
        // This is checked without waiting, because the explicit InitSDK answers at once and makes
        // three.
        assertEquals(3, count("OnInitSucceed"));
        // No request reached the server during any of this, so initialisation needs no network.
        assertEquals(0, server.requests);
    }

    @Test
    public void disagreeingOrBackingOutFinishes() {
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(latest(), "btn_disagree");
        assertTrue(refused.isFinishing());
        MainActivity backed = Robolectric.buildActivity(MainActivity.class).setup().get();
        latest().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backed.isFinishing());
        // Neither refusing nor backing out sends an init notice.
        assertEquals(0, count("OnInitSucceed"));
    }

    @Test
    public void policyLinkOpensItsPageAndTheIconClosesIt() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TextView content = view(latest(), "tv_content");
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        // The policy text holds at least two clickable spans, and the second opens the policy page
        // in the SDK's WebView dialog.
        links[1].onClick(content);
        Dialog page = latest();
        String url = shadowOf((WebView) view(page, "wv_webview")).getLastLoadedUrl();
        // The URL ends with a t parameter after t=, so only its start is compared.
        assertTrue(url, url.startsWith("https://sdk.example/PrivacyPolicyWx.html?sdk=new_dalverex&t="));
        tap(page, "btn_webview_close");
        assertFalse(page.isShowing());
    }

    @Test
    public void permissionsAreAskedOnceAndARefusalIsRemembered() {
        MainActivity activity = launch();
        activity.CheckPermissions();
        // Request code 1 is the one the activity must recognise in onRequestPermissionsResult.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Both permissions are refused; -1 is the platform's PERMISSION_DENIED. After this the
        // count is 2: one from launch and one from the permission round.
        activity.onRequestPermissionsResult(1, asked, new int[]{-1, -1});
        assertEquals(2, count("OnInitSucceed"));

        MainActivity next = launch();
        next.CheckPermissions();
        // The refusal is remembered, so the next launch asks for nothing. The round still adds its
        // message: 3 after launch, 4 after CheckPermissions.
        assertNull(shadowOf(next).getLastRequestedPermission());
        assertEquals(4, count("OnInitSucceed"));
    }

    @Test
    public void quitSendsOnlyWhenConfirmed() {
        MainActivity activity = launch();
        activity.OnGameQuit();
        press(AlertDialog.BUTTON_NEGATIVE);
        // A cancelled quit sends nothing to Unity.
        assertEquals(0, count("OnGameQuitConfirmResult"));
        activity.OnGameQuit();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, count("OnGameQuitConfirmResult"));
        // A confirmed quit sends the result with an empty Result field.
        assertTrue(com.unity3d.player.UnityPlayer.messages.contains("{\"functionName\":\"OnGameQuitConfirmResult\",\"Result\":\"\"}"));
    }

    @Test
    public void buildVersionAndQqGroupWithoutQq() {
        MainActivity activity = launch();
        assertEquals("3", activity.GetAppBuildVersion());
        // checkActivities(true) makes Robolectric throw for intents that no installed activity
        // handles, so the QQ intent fails as it would on a phone without QQ.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        onUnityThread(() -> activity.joinQQGroup("abc"));
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyTakesTheFloatBallOff() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(latest(), "btn_agree");
        waitFor(() -> count("OnInitSucceed") == 1);
        // The ball is made and shown by the test itself, and destroying the activity must detach
        // it from the window manager.
        FloatView ball = new FloatView(controller.get());
        dalverexSDK.mFloatViewService.showFloat(ball);
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(ball));
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(ball));
    }

    @Test
    public void landscapeIsVer() {
        MainActivity activity = launch();
        assertFalse(dalverexUtil.getInstance().isVer(activity));
        // The new qualifiers only take effect in activities created afterwards, so a fresh
        // activity is built before isVer is asked again.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(dalverexUtil.getInstance().isVer(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
