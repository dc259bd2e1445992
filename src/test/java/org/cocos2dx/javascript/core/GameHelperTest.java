/*
 * Checks that GameHelper.callTsFunction does not evaluate on the caller's thread. It blocks the GL
 * thread with a latch, makes the call and sees nothing logged yet. After opening the latch and
 * draining the GL thread, the script appears as the first bridge log entry. The thread that ran
 * the blocker is not the main looper's thread.
 */
package org.cocos2dx.javascript.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GameHelperTest {

    private static final String TAG = "Cocos2dxJavascriptJavaBridge";

    @Test
    public void callTsFunctionReturnsAtOnceAndEvaluatesOnTheGLThread() throws InterruptedException {
        // Holds the GL thread busy, so anything queued behind it waits until countDown.
        CountDownLatch gate = new CountDownLatch(1);
        AtomicReference<Thread> glThread = new AtomicReference<>();
        Cocos2dxHelper.runOnGLThread(() -> {
            glThread.set(Thread.currentThread());
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        GameHelper.callTsFunction("window.probe()");
        // An empty log proves the call returned without waiting for the blocked GL thread.
        assertEquals(0, ShadowLog.getLogsForTag(TAG).size());

        gate.countDown();
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("evalString: window.probe()", ShadowLog.getLogsForTag(TAG).get(0).msg);
        // glThread holds the thread that ran the blocker, the same thread that then evaluated the
        // script.
        assertNotSame(Looper.getMainLooper().getThread(), glThread.get());
    }
}
