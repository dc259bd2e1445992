/*
 * Drives TakuAdManager through the ad SDK and reads its effects back from logs: ATRewardVideoAd
 * logs each load with its local extras, the JavaScript bridge logs each evaluated script, and
 * toasts come from ShadowToast. Each test launches AppActivity afresh and controls time by idling
 * the paused main looper, on which ad answers arrive. Scripts are read only after draining the
 * separate GL thread. After each test the singleton is released and the static fill flag and
 * TapTap account are reset, because they would otherwise carry over into the next test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TakuAdManagerTest {

    /**
     * The game callback the manager must evaluate once the reward is granted; it is matched
     * character for character.
     */
    private static final String REWARD_SCRIPT =
            "window['MayiRewardAdCallback']('{\"result\":true,\"msg\":\"奖励发放成功\"}')";
    /**
     * Evaluated so the game clears its ad-showing flag; tests expect it after every ending,
     * rewarded or refused.
     */
    private static final String RESET_SCRIPT = "window.isAdShowing = false";

    private Intent launchIntent;
    private ActivityController<AppActivity> controller;

    @Before
    public void launchApp() {
        // A device's clock reads the real time, not Robolectric's start near 0.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.cocos2dx.javascript");
        // setup() runs onCreate, which starts TakuAdManager, so every time-based assertion counts
        // from here.
        controller = Robolectric.buildActivity(AppActivity.class, launchIntent).setup();
    }

    @After
    public void resetAll() throws InterruptedException {
        // Release comes first so no late load answer or scheduled retry acts after the test;
        // awaitGLThread then lets scripts this test queued run before the next test starts.
        TakuAdManager.getInstance().release();
        ATRewardVideoAd.fill = true;
        TapTapLogin.currentAccount = null;
        awaitGLThread();
    }

    /**
     * The preload lands between 4 s and 5 s after launch; after destroy, even a direct preload
     * call 60 s later makes no load.
     */
    @Test
    public void launchPreloadsAfterFiveSecondsAndDestroyReleases() {
        assertEquals(AppActivity.class.getName(), launchIntent.getComponent().getClassName());
        idle(4);
        assertEquals(0, loads().size());
        idle(1);
        assertEquals(1, loads().size());

        controller.pause().stop().destroy();
        idle(60);
        TakuAdManager.getInstance().preloadRewardAd();
        idle(1);
        assertEquals(1, loads().size());
    }

    @Test
    public void preloadCarriesTapTapIds() {
        // Set before the 5 s preload so both ids reach the load's local extras: the union id as
        // user_id, the open id inside user_custom_data.
        TapTapLogin.currentAccount = new TapTapAccount("union-1", "open-1");
        idle(5);
        assertTrue(lastLoad().contains("user_id=union-1"));
        assertTrue(lastLoad().contains("user_custom_data=;tap_openid=open-1"));
    }

    /**
     * With no account, user_id is empty (the pattern wants a comma or closing brace right after
     * the equals sign) and custom data marks the user as not logged in. fill=false makes that load
     * fail, so the 30 s retry picks up the account set meanwhile, whose null open id becomes
     * unknown.
     */
    @Test
    public void tapTapIdsWithoutLoginOrOpenId() {
        ATRewardVideoAd.fill = false;
        idle(5);
        assertTrue(lastLoad().matches(".*\\buser_id=[,}].*"));
        assertTrue(lastLoad().contains("user_custom_data=tap_user_not_login"));

        TapTapLogin.currentAccount = new TapTapAccount("union-2", null);
        idle(30); // the retry after the failure
        assertEquals(2, loads().size());
        assertTrue(lastLoad().contains("user_custom_data=;tap_openid=unknown"));
    }

    @Test
    public void showReadyAdRewardsThenResetsAndPreloadsNext() throws InterruptedException {
        // By 40 s the preload has filled. Showing plays start, reward, end and close in turn, so
        // the reward script comes before the last reset, and the close leads to a second load for
        // the next show.
        idle(40);
        TakuAdManager.getInstance().showRewardAd();
        idle(2);
        List<String> scripts = scripts();
        assertTrue(scripts.indexOf(REWARD_SCRIPT) >= 0);
        assertTrue(scripts.lastIndexOf(RESET_SCRIPT) > scripts.indexOf(REWARD_SCRIPT));
        assertEquals(2, loads().size());
    }

    @Test
    public void showWithNoAdReadyLoadsThenShows() throws InterruptedException {
        TakuAdManager.getInstance().showRewardAd();
        // idle(0) runs only what is due now, so a show with nothing ready must load and then play
        // without any delayed step.
        idle(0);
        assertEquals(1, loads().size());
        assertTrue(scripts().contains(REWARD_SCRIPT));
    }

    @Test
    public void showWhoseLoadFailsTellsPlayerCountsAndRetries() throws InterruptedException {
        ATRewardVideoAd.fill = false;
        TakuAdManager.getInstance().showRewardAd();
        idle(0);
        assertEquals("广告加载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(scripts().contains(RESET_SCRIPT));
        assertTrue(takuLogs().stream().anyMatch(msg -> msg.startsWith("广告加载失败（次数：1）")));
        idle(29); // the 5 s auto-preload falls inside the 30 s throttle
        assertEquals(1, loads().size());
        idle(1);
        assertEquals(2, loads().size());
    }

    @Test
    public void preloadSkipsWhileAnAdIsReady() {
        idle(40);
        TakuAdManager.getInstance().preloadRewardAd();
        idle(1);
        assertEquals(1, loads().size());
    }

    @Test
    public void loadWithin30SecondsIsRefused() throws InterruptedException {
        // The 5 s preload fails at once. A show right after falls inside the 30 s throttle, so no
        // second load is made; the frequency toast appears and the game is reset.
        ATRewardVideoAd.fill = false;
        idle(5);
        TakuAdManager.getInstance().showRewardAd();
        idle(0);
        assertEquals(1, loads().size());
        assertEquals("广告加载过于频繁，请30秒后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(scripts().contains(RESET_SCRIPT));
    }

    @Test
    public void threeFailuresStopRetriesAndTheNextLoadIsRefusedOnce() throws InterruptedException {
        // Trace: loads fail at 5 s, 35 s and 65 s. After the third, no retry is scheduled, so 60
        // more seconds add nothing. The next show is refused once without loading, and the preload
        // after it is allowed again, making the fourth load.
        ATRewardVideoAd.fill = false;
        idle(5);
        idle(30);
        idle(30);
        assertEquals(3, loads().size());
        idle(60);
        assertEquals(3, loads().size());

        TakuAdManager.getInstance().showRewardAd();
        idle(0);
        assertEquals(3, loads().size());
        assertEquals("广告暂时无法加载，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(scripts().contains(RESET_SCRIPT));

        TakuAdManager.getInstance().preloadRewardAd();
        idle(0);
        assertEquals(4, loads().size());
    }

    @Test
    public void releaseRefusesShowAndResetsTheGame() throws InterruptedException {
        TakuAdManager.getInstance().showRewardAd(); // its load answers after the release
        TakuAdManager.getInstance().release();
        idle(5);
        TakuAdManager.getInstance().showRewardAd();
        idle(5);
        List<String> scripts = scripts();
        assertFalse(scripts.contains(REWARD_SCRIPT));
        assertTrue(scripts.contains(RESET_SCRIPT));
    }

    @Test
    public void finishingActivityShowsNothing() throws InterruptedException {
        idle(5);
        // finish() only flags the activity here; it is not destroyed, so the manager itself must
        // refuse to play into it.
        controller.get().finish();
        TakuAdManager.getInstance().showRewardAd();
        idle(5);
        assertFalse(scripts().contains(REWARD_SCRIPT));
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock, running every task that falls due in that span,
        // including ones posted while it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> takuLogs() {
        return messages("TakuAd");
    }

    private static List<String> loads() {
        // Every load ATRewardVideoAd makes logs a line starting with "load:", so the size of this
        // list is the number of loads since launch.
        return messages("ATRewardVideoAd").stream().filter(msg -> msg.startsWith("load:")).collect(Collectors.toList());
    }

    private static String lastLoad() {
        List<String> loads = loads();
        // Throws IndexOutOfBoundsException when no load has been logged yet.
        return loads.get(loads.size() - 1);
    }

    /** The scripts the engine has evaluated, once what is queued to its GL thread has run. */
    private static List<String> scripts() throws InterruptedException {
        // The manager hands scripts to the GL thread, so that thread must be drained before the
        // log is complete.
        awaitGLThread();
        return messages("Cocos2dxJavascriptJavaBridge").stream()
                .map(msg -> msg.substring("evalString: ".length())).collect(Collectors.toList());
    }

    private static void awaitGLThread() throws InterruptedException {
        // The GL thread is a single looper thread, so this marker runs only after everything
        // queued before it; the test fails if that takes over 5 s.
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
