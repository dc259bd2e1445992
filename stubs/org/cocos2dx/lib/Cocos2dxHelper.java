// Stand-in for the Cocos2d-x engine's helper: a GL thread of its own (a looper thread), no renderer.
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxHelper {

    private static Handler sGLHandler;

    public static synchronized void runOnGLThread(Runnable runnable) {
        if (sGLHandler == null) {
            HandlerThread glThread = new HandlerThread("GLThread");
            glThread.start();
            sGLHandler = new Handler(glThread.getLooper());
        }
        sGLHandler.post(runnable);
    }
}
