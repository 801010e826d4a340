/*
 * Thin static pass-throughs to Android's Log at the debug and error levels.
 */
package org.cocos2dx.cpp;

import android.util.Log;

public class LogWrapper {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
