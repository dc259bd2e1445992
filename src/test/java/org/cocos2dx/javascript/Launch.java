/*
 * Robolectric smoke test that finds the launcher activity through the package's launch intent
 * rather than naming a class, runs it through its full start-up, then drives it to destroy.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the app as Android would, lets it run 6 s, then closes it. Run with mvn -B test -Dtest=Launch. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        // A device's clock reads the real time, not Robolectric's start near 0.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity
        // for this package, and the next line would then throw NullPointerException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.cocos2dx.javascript");
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so onCreate's ad init has
        // run before the looper is idled.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Advances the paused main looper's clock by 6 s, running every task due in that span,
        // which covers the ad preload TakuAdManagerTest sees after 5 s.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // finish() only marks the activity finishing; the controller then walks the remaining
        // lifecycle so that onDestroy releases the ad manager.
        controller.get().finish();
        controller.pause().stop().destroy();
    }
}
