// Stand-in for the EasyNDK bridge between the game's C++ side, absent here, and Java.
// Messages to the game go to the log under the tag "AndroidNDKHelper".
package com.easyndk.classes;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AndroidNDKHelper {
    private static final String TAG = "AndroidNDKHelper";
    private static final Map<String, Object> receivers = new LinkedHashMap<String, Object>();

    public static void AddNDKReceiver(Object receiver, String groupName) {
        receivers.put(groupName, receiver);
    }

    /* What the game's C++ side calls: the receivers' public method of that name taking a JSONObject */
    public static void ReceiveCppMessage(String methodName, JSONObject params) {
        for (Object receiver : receivers.values()) {
            Method method;
            try {
                method = receiver.getClass().getMethod(methodName, JSONObject.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.invoke(receiver, params);
            } catch (InvocationTargetException e) {
                Log.e(TAG, methodName + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                Log.e(TAG, methodName + " failed", e);
            }
        }
    }

    public static void SendMessageWithParameters(String methodName, JSONObject params) {
        Log.i(TAG, methodName + " " + params);
    }
}
