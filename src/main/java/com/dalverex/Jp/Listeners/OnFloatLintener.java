package com.dalverex.Jp.Listeners;

/** Handed on through the login dialogs with the float ball; the SDK calls nothing on it. */
public interface OnFloatLintener {
}
