// Stand-in for the Cocos2d-x engine's helper: its user defaults, kept in the activity's SharedPreferences.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public static void init(Activity activity) {
        sharedPreferences = activity.getSharedPreferences("Cocos2dxHelper", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        // Nothing is saved until flush() commits, unlike Cocos2d-x's helper, which applies each
        // value as it is set.
        editor.putBoolean(key, value);
    }

    public static void flush() {
        editor.commit();
    }
}
