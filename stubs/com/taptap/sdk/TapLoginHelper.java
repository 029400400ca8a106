package com.taptap.sdk;

/** Stand-in for TapTap's sign-in: logout only counts the calls, for the tests to read. */
public class TapLoginHelper {
    public static int logoutCount = 0;

    public static void logout() {
        System.out.println("TapTap <- logout");
        logoutCount++;
    }
}
