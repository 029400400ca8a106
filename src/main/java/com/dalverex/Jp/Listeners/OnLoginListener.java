/*
 * Receives a login's result: a user id and token, or a failure message.
 */
package com.dalverex.Jp.Listeners;

public interface OnLoginListener {
    void onLoginSuccessful(String sdkUID, String token);

    void onLoginFailed(String msg);
}
