/*
 * Builds a form body from params and applies the headers, then sends the call asynchronously on
 * one shared OkHttp client. OkHttp runs both callbacks off the main thread, so each result is
 * reposted through a main-looper Handler before the CallBack sees it. The CallBack gets exactly
 * one of onResponse or onError per call, always with id 0.
 */
package com.dalverex.Jp.utils;

import android.os.Handler;
import android.os.Looper;

import com.dalverex.Jp.Listeners.CallBack;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form POSTs to the SDK server. The answer is handed to the CallBack on the main thread, since the
 * callers touch views and dialogs.
 */
public class OkhttpUtil {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postHeader(String url, Map<String, String> headers, Map<String, String> params, final CallBack callBack) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A null value is sent as an empty field.
            body.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // header replaces any earlier value with the same name.
            request.header(header.getKey(), header.getValue());
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onError(call, e, 0);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // The body is read here, off the main thread; a read failure goes to onFailure
                    // and so to onError.
                    final String body = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(body, 0);
                        }
                    });
                } catch (IOException e) {
                    onFailure(call, e);
                } finally {
                    // Closed in every case, after string() has already read the body.
                    response.close();
                }
            }
        });
    }
}
