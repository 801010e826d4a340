/*
 * Replays a session file against the real module. The file's store array fills b_2.store with
 * product JSON. The activity comes up through create, start and resume, and each entry of calls is
 * dispatched as the game's C++ side would send it. After each call, every log line under the NDK
 * stub's tag is printed, both messages and errors with their throwable, and the log is then
 * cleared so that each call's output stands alone.
 */
package org.cocos2dx.cpp;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.easyndk.classes.AndroidNDKHelper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/* The app's start: plays the host and the game's C++ side on a session file,
   mvn -q test -Dtest=Launch -Dsession=examples/session.json */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        JSONObject session = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("session")))));
        JSONArray store = session.getJSONArray("store");
        for (int i = 0; i < store.length(); i++) {
            b_2.store.add(new SkuDetails(store.getJSONObject(i).toString()));
        }

        ActivityController<ModuleCommon> controller = Robolectric.buildActivity(ModuleCommon.class).create().start().resume();
        JSONArray calls = session.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            System.out.println("> " + call.getString("method") + " " + call.optJSONObject("params"));
            // A call without params passes null to the handler method.
            AndroidNDKHelper.ReceiveCppMessage(call.getString("method"), call.optJSONObject("params"));
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNDKHelper")) {
                System.out.println(item.throwable == null ? item.msg : item.msg + ": " + item.throwable);
            }
            ShadowLog.clear();
        }
        controller.pause().stop().destroy();
    }
}
