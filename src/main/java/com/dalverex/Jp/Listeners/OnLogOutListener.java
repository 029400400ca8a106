/*
 * Callback through which the SDK hands a code and message to the game.
 */
package com.dalverex.Jp.Listeners;

/** Set by a game that switches accounts itself; code "101" is a switch the player asked for. */
public interface OnLogOutListener {
    void click(String code, String msg);
}
