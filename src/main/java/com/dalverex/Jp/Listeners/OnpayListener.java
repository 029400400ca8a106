/*
 * Receives a payment's outcome: the game's order id, or a failure message.
 */
package com.dalverex.Jp.Listeners;

public interface OnpayListener {
    void success(String cporderid);

    void failed(String message);
}
