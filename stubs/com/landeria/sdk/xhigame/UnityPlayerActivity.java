package com.landeria.sdk.xhigame;

import android.app.Activity;

/** Stand-in for the activity of Unity's Android template, which would host the engine's view. */
public class UnityPlayerActivity extends Activity {
}
