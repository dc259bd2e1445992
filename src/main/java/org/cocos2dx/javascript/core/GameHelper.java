/*
 * Provides a lazily created shared instance, a main-thread Handler, an activity slot, and a way to
 * run script strings in the Cocos JavaScript engine.
 */
package org.cocos2dx.javascript.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GameHelper {

    private static GameHelper instance;
    private static String TAG = "GameHelper";
    /**
     * Bound to the main looper, so anything posted here runs on the Android UI thread.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());
 
    public static Activity mMainActivity = null;

    public static GameHelper getInstance() {
        if (instance == null) {
            instance = new GameHelper();
        }
        return instance;
    }

    public static void callTsFunction(final String script) {
        Log.d(TAG, "调用TS: " + script);
        // The script is queued on the GL thread rather than run directly, so this returns before
        // evaluation happens.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
