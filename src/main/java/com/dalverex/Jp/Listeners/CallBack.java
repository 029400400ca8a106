/*
 * Receives a request's body text or its failure; OkhttpUtil always passes id 0.
 */
package com.dalverex.Jp.Listeners;

import okhttp3.Call;

/** The answer to an OkhttpUtil request, on the main thread. */
public interface CallBack {
    void onResponse(String response, int id);

    void onError(Call call, Exception e, int id);
}
