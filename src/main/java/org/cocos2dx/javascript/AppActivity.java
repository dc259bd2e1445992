/*
 * Android entry activity: on create it stores itself in GameHelper.mMainActivity and starts the
 * TakuAdManager singleton, and on destroy it releases that manager before the engine activity
 * tears down.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.javascript.core.GameHelper;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameHelper.mMainActivity = this;
        TakuAdManager.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        TakuAdManager.getInstance().release();
        super.onDestroy();
    }
}
