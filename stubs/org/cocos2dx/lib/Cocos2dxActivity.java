// Stand-in for the Cocos2d-x engine's Activity: no engine and no GL thread here.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the engine's onCreate, this creates no GL view.
        Cocos2dxHelper.init(this);
    }

    /* There is no GL thread here: the runnable runs on the calling thread */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
