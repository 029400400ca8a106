/*
 * Builds and shows a consent dialog for the game's user agreement and privacy policy, and reports
 * the player's choice through a listener. The constructor assembles one styled text in which two
 * highlighted titles each open an in-app web dialog for the matching document, passing the channel
 * and a timestamp as query parameters. showPrivacy puts that text into a layout looked up by name
 * at runtime, so the host app must ship the named layouts and view ids. Agreeing calls
 * onAgreePrivacy, while the refuse button and a back-press cancel both call onRefusePrivacy.
 * Helpers read asset text and fetch styleable values from the app's R class by reflection.
 */
package com.landeria.sdk.xhigame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

public class PrivacyHelper {

    private static final String URLUserAgreement = "https://sdk.example/UserAgreementWx.html";
    private static final String URLUserPrivacy = "https://sdk.example/PrivacyPolicyWx.html";

    /**
     * Kept as fields because the click and cancel callbacks dismiss them after the builder has
     * returned; each show call replaces the previous reference.
     */
    AlertDialog mainDialog = null;
    AlertDialog webDialog = null;

    Activity activity = null;
    private String channel = "";
    /**
     * May be null; every callback checks it before calling.
     */
    PrivacyEventListener stateListener;

    /**
     * 隐私协议监听器
     */
    public interface PrivacyEventListener {
        void onAgreePrivacy();

        void onRefusePrivacy();
    }

    /**
     * Built once in the constructor and reused by every showPrivacy call, so the clickable titles
     * keep the channel given at construction.
     */
    SpannableStringBuilder spanBuilder;

    public PrivacyHelper(Activity activity, PrivacyEventListener listener, String channel) {
        this.activity = activity;
        this.channel = channel;
        this.stateListener = listener;

        spanBuilder = new SpannableStringBuilder("请您在使用本游戏前充分阅读");

        SpannableString agreItem = newSpanString("《用户协议》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The current time in milliseconds is appended as t, so the URL differs on each
                // click.
                String url = URLUserAgreement + "?sdk=" + channel + "&t=" + System.currentTimeMillis();
                showWebViewDialog(url);
                Log.d("lazycat_sdk", "---show agreement---" + channel);
            }
        }, "#D19219");

        // The order of appends sets the reading order: intro, agreement title, connector, privacy
        // title, then the body text.
        spanBuilder.append(agreItem);
        spanBuilder.append("与");

        SpannableString privateItem = newSpanString("《隐私政策》", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = URLUserPrivacy + "?sdk=" + channel + "&t=" + System.currentTimeMillis();
                showWebViewDialog(url);
                Log.d("lazycat_sdk", "---show privacy---" + channel);
            }
        }, "#D19219");
        spanBuilder.append(privateItem);
        spanBuilder.append("各条款，了解外面对您个人信息的处理规则及申请权限的目的。" +
                "点击“同意”按钮代表你已同意前述协议及本指引。" +
                "在您使用游戏服务的过程中，我们可能会申请【系统设备权限" +
                "电话权限用于安全风控、存储（相册）权限用于下载缓存相关文件。" +
                "如您希望与其他游戏玩家互动、我们可能上去您的地理位置权限】为您实时相" +
                "关功能。上述权限均不会默认或强制开启收集信息。同时，为实现信息分享、第" +
                "三方登录、参加相关活动、综合统计分析等目的所必需，我们可能会调用剪切板" +
                "并使用与功能相关的最小必需信息（口令、链接、统计参数等）。");
    }

    /**
     * 生成可点击、带颜色的string
     */
    private SpannableString newSpanString(String text, ClickableSpan clickableSpan, String color) {
        SpannableString ss = new SpannableString(text);
        // Both spans cover the whole string, from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps them
        // from spreading to text inserted at either edge. Color.parseColor throws
        // IllegalArgumentException for a color string it cannot parse.
        ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;

    }

    /**
     * @param type 资源类型
     * @param name 资源名
     * @return 资源id
     */
    private int getResId(String type, String name) {
        // getIdentifier returns 0 when the package has no resource of that type and name, and
        // inflating or finding a view with 0 then fails.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }


    /**
     * 展示隐私协议弹窗
     */
    public void showPrivacy() {
        View view = LayoutInflater.from(activity).inflate(getResId("layout", "dialog_privacy_show"), null);

        //获取控件
        TextView tvTitle = view.findViewById(getResId("id", "tv_title"));
        TextView tvContent = view.findViewById(getResId("id", "tv_content"));
        tvTitle.setText("个人隐私保护指引");
        // LinkMovementMethod is what routes taps to the ClickableSpans in spanBuilder; without it
        // the titles would only be colored.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(spanBuilder, TextView.BufferType.SPANNABLE);
        Button btn_agree = view.findViewById(getResId("id", "btn_agree"));
        Button btn_disagree = view.findViewById(getResId("id", "btn_disagree"));

        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainDialog.dismiss();
                if (stateListener != null) {
                    stateListener.onAgreePrivacy();
                }
            }
        });

        btn_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainDialog.dismiss();
                if (stateListener != null) {
                    stateListener.onRefusePrivacy();
                }
            }
        });

        // show() both creates and displays the dialog. The button listeners above read mainDialog
        // only when clicked, and by then it has been assigned.
        mainDialog = new AlertDialog.Builder(activity).setView(view).show();
        mainDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A back press cancels the dialog, because outside touches are turned off below,
                // and cancelling is treated as refusal.
                mainDialog.dismiss();
                if (stateListener != null) {
                    stateListener.onRefusePrivacy();
                }
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);//获取屏幕宽高
        WindowManager.LayoutParams lp = mainDialog.getWindow().getAttributes();
        // The size is a fraction of the screen; on a 1080x2340 display this gives 928 by 1310
        // pixels.
        lp.width = (int) (dm.widthPixels * 0.86f);//设置对话框宽度
        lp.height = (int) (dm.heightPixels * 0.56f);//设置对话框高度
        mainDialog.setCanceledOnTouchOutside(false);
        mainDialog.getWindow().setAttributes(lp);
        // A transparent window background lets only the inflated layout's own drawing show,
        // instead of the default dialog frame.
        mainDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void showWebViewDialog(String url) {
        View view = LayoutInflater.from(activity).inflate(getResId("layout", "webview_privacy"), null);
        WebView webView = view.findViewById(getResId("id", "wv_webview"));
        ImageView btnClose = view.findViewById(getResId("id", "btn_webview_close"));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webDialog.dismiss();
            }
        });

        //支持javascript
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);       //将图片调整到适合webview的大小
        settings.setLoadWithOverviewMode(true);    // 缩放至屏幕的大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        //设置此属性，可任意比例缩放。
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // 不缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //禁止访问文件
        settings.setAllowFileAccess(false);
        //不允许JS自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        //加载图片
        settings.setLoadsImagesAutomatically(true);
        //编码
        settings.setDefaultTextEncodingName("utf-8");


        webView.loadUrl(url);
        //设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads each followed link in this same WebView and returns true to mark the
                // navigation as handled, which keeps browsing inside the dialog.
                view.loadUrl(url);
                return true;
            }
        });
        webDialog = new AlertDialog.Builder(activity).setView(view).show();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);//获取屏幕宽高
        WindowManager.LayoutParams lp = webDialog.getWindow().getAttributes();
        // On a 1080x2340 screen this gives 1058 by 1872 pixels. Outside touches are not disabled
        // for this dialog, unlike the consent dialog.
        lp.width = (int) (dm.widthPixels * 0.98f);//设置对话框宽度
        lp.height = (int) (dm.heightPixels * 0.8f);//设置对话框高度
        webDialog.getWindow().setAttributes(lp);
        webDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }


    /**
     * Reads a whole asset file as UTF-8 text. It returns null only when the asset cannot be
     * opened, because getString swallows its own read errors.
     */
    public String initAssets(String name) {
        String result = null;
        AssetManager assetManager = activity.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(name);
            result = getString(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lines are joined with no separator, since readLine strips line endings; the input "a\nb"
     * yields "ab". A read error is printed, and whatever was read so far is returned.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * @param context     上下文
     * @param name        styleable中的变量名
     * @return id
     */
    public static int getStyleable(Context context, String name) {
        // Casts the raw field value to int. If no field matches, getResourceId returns null and
        // unboxing it throws NullPointerException.
        return (int) getResourceId(context, name, "styleable");
    }

    /**
     * @param context     上下文
     * @param name        styleable数组的变量名
     * @return id数组
     */
    public static int[] getStyleableArray(Context context, String name) {
        // Returns null when no styleable field with that name exists.
        return (int[]) getResourceId(context, name, "styleable");
    }

    /**
     * 反射获取Id
     */
    private static Object getResourceId(Context context, String name, String type) {
        // Looks up the nested class named type inside the app's generated R class and returns the
        // value of its static field.
        String ns = context.getPackageName() + ".R";
        try {
            // getClasses lists the public member classes of R, such as layout, id and styleable,
            // and only the one whose simple name equals type is searched.
            Class<?>[] classes = Class.forName(ns).getClasses();
            for (Class<?> cls : classes) {
                if (cls.getSimpleName().equals(type)) {
                    Field[] fields = cls.getFields();
                    for (Field field : fields) {
                        String fieldName = field.getName();
                        if (fieldName.equals(name)) {
                            System.out.println(fieldName);
                            // Static fields are read with a null receiver, and the first name
                            // match is returned. Any failure, including a missing R class, is
                            // printed and ends in null.
                            return field.get(null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
