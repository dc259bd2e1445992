// Stand-in for the Cocos2d-x engine's JavaScript bridge: no JavaScript engine, the script is only logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.d(TAG, "evalString: " + script);
    }
}
