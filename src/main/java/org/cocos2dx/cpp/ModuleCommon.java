/*
 * Activity that hands each of its lifecycle steps to the matching static hook of
 * InAppPurchaseHandler, always after the engine's own handling, so purchase setup and teardown
 * follow the activity's life.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ModuleCommon extends Cocos2dxActivity {
    public static Activity _context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // _context is set before initialize runs, so it already holds this activity during that
        // call.
        _context = this;
        InAppPurchaseHandler.initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        InAppPurchaseHandler.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InAppPurchaseHandler.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InAppPurchaseHandler.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InAppPurchaseHandler.destroy();
    }
}
