/*
 * Looks resources up at run time by type and name instead of through a compiled R class.
 */
package com.dalverex.Jp.utils;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the host app's package, so the SDK works whatever package
 * the game is built under.
 */
public class MResource {

    /** Returns 0 when no resource of that type has that name. */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
