/*
 * RealNameDialog calls success when the server accepts the identity, fail on rejection or network
 * error.
 */
package com.dalverex.Jp.Listeners;

public interface OnRealNameListener {
    void success();

    void fail();
}
