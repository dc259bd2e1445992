/*
 * Keeps one rewarded-video ad for the game's activity: it creates the ad, preloads it, shows it on
 * request and reports the reward and ad state back to the script layer. The public calls
 * preloadRewardAd and showRewardAd move to the main thread and lead into loadAdInternal and
 * showAdInternal. Those methods share the fields isPreloading, lastLoadTime and loadFailCount with
 * the SDK listener callbacks. A real load is sent at most once per 30 seconds, and loads stop
 * after three counted failures, after which the count is cleared for the next try. init must run
 * with a live activity before any later call can find one; release drops the ad and the activity
 * reference and zeroes the counters.
 */
package org.cocos2dx.javascript;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.core.GameHelper;
import org.json.JSONObject;

/**
 * Held as a process-wide singleton so every caller shares one ad object, one listener and one set
 * of load counters.
 */
public class TakuAdManager {
    private static final String TAG = "TakuAd";
    // 替换成你的 Taku 广告位 ID（从 Taku 后台获取）
    private static final String REWARD_TAKU_PLACEMENT_ID = "YOUR_TAKU_PLACEMENT_ID";
    /**
     * Passed both to entryAdScenario and to show, so the two calls name the same scenario.
     */
    private static final String SCENARIO_ID = "1";
    // 单例实例（volatile 确保多线程可见性）
    private static volatile TakuAdManager sInstance;
    // Activity 弱引用（防止内存泄漏）
    private WeakReference<AppActivity> mActivityRef;
    // Taku 广告对象（全局复用）
    private ATRewardVideoAd mRewardVideoAd;
    // 核心状态标识
    private boolean isAdLoaded = false; // 是否已加载
    /**
     * Set at the start of loadAdInternal and cleared by a load callback or by a throttle or cap
     * return there; preloadRewardAd starts no new load while it is true.
     */
    private boolean isPreloading = false; // 是否加载中
    // 主线程 Handler（确保 UI 操作在主线程执行）
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    // 原始广告监听器（确保回调可用）
    private ATRewardVideoListener mOriginalAdListener;
    // 广告加载限流（单位ms，30秒=30000）
    private static final long LOAD_INTERVAL = 30000;
    /**
     * Wall-clock millis of the last real load request. A load at t=10000 blocks new loads until
     * t=40000; the starting value of zero lets the first load through at once.
     */
    private long lastLoadTime = 0; // 上一次加载时间戳
    // 加载失败后会在一段时间后重新预加载广告
    private static final int MAX_RETRY_COUNT = 3; // 最大重试次数
    private static final long PRELOAD_DELAY = 5000; // 预加载延迟（5秒）
    /**
     * Counts load failures, play failures and show exceptions; the main listener's load-success
     * callback sets it back to zero, and loadAdInternal clears it once it reaches MAX_RETRY_COUNT.
     */
    private int loadFailCount = 0; // 加载失败次数

    // 私有构造
    private TakuAdManager() {
    }

    /**
     * 安全获取单例（双重检查锁）
     */
    public static TakuAdManager getInstance() {
        // The first check skips the lock once the instance exists; the second, under the lock,
        // stops two threads that both saw null from building two managers, and volatile makes the
        // published instance visible to other threads.
        if (sInstance == null) {
            synchronized (TakuAdManager.class) {
                if (sInstance == null) {
                    sInstance = new TakuAdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化广告（仅传递 Activity）
     */
    public void init(AppActivity activity) {
        // A null activity leaves the manager untouched, so later calls still find no activity and
        // fail.
        if (activity == null) {
            Log.e(TAG, "初始化失败：Activity为空");
            return;
        }

        // 保存弱引用（避免内存泄漏）
        mActivityRef = new WeakReference<>(activity);

        // Only an init that finds no ad builds one, attaches the listener and schedules the
        // auto-preload; a later init only replaces the activity reference.
        if (mRewardVideoAd == null) {
            mRewardVideoAd = new ATRewardVideoAd(activity, REWARD_TAKU_PLACEMENT_ID);
            addAdListener(); // 添加广告状态监听
            Log.d(TAG, "广告管理器初始化成功");
            autoPreloadAd(); // 初始化后自动预加载
        }
    }

    /**
     * 主动预加载广告
     */
    public void preloadRewardAd() {
        // 主线程执行（避免线程安全问题）
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts itself to the main looper so this method's state checks and the load it
            // starts run on the main thread.
            mMainHandler.post(this::preloadRewardAd);
            return;
        }

        AppActivity activity = getValidActivity();
        if (activity == null) {
            Log.e(TAG, "预加载广告失败：Activity已销毁/无效");
            return;
        }

        // 确保广告实例已初始化
        if (mRewardVideoAd == null) {
            // Rebuilds the ad when release or a missing init left it null; the listener is
            // attached before any load so the callbacks can update the shared flags.
            mRewardVideoAd = new ATRewardVideoAd(activity, REWARD_TAKU_PLACEMENT_ID);
            addAdListener();
        }

        // 仅未加载完成+未在预加载时，触发加载
        if (!mRewardVideoAd.isAdReady() && !isPreloading) {
            // Reaching here means the SDK reports no ready ad and no load is pending, so starting
            // one will not overlap another.
            Log.d(TAG, "开始主动预加载广告");
            // A null callback marks a background load: if it is throttled or capped it gives up
            // without a toast or a JS reset.
            loadAdInternal(null); // 主动预加载无回调
        } else {
            Log.d(TAG, "广告已加载或正在预加载，无需重复预加载");
        }
    }

    /**
     * 展示广告：先检查加载状态→加载完成则展示，否则先加载再展示
     */
    public void showRewardAd() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(this::showRewardAd);
            return;
        }

        // 第一步：校验Activity有效性
        AppActivity activity = getValidActivity();
        // Failing here still resets window.isAdShowing so the script side does not stay in its
        // showing state; showToast also needs a live activity, so no toast appears.
        if (activity == null) {
            Log.e(TAG, "展示广告失败：Activity已销毁/无效");
            showToast("广告加载失败，请稍后重试");
            resetJsAdState();
            return;
        }

        // 第二步：确保广告实例已初始化（避免空指针）
        if (mRewardVideoAd == null) {
            mRewardVideoAd = new ATRewardVideoAd(activity, REWARD_TAKU_PLACEMENT_ID);
            addAdListener();
            Log.d(TAG, "广告实例未初始化，已自动初始化");
        }

        // 第三步：优先通过 ATRewardVideoAd 接口判断加载状态
        if (mRewardVideoAd.isAdReady()) {
            // 已加载完成：直接展示
            Log.d(TAG, "广告已加载完成，直接展示");
            showAdInternal();
        } else {
            // 未加载完成：先加载再展示
            Log.d(TAG, "广告未加载完成，先执行加载逻辑");
            // This runnable is only run by the temporary listener that loadAdInternal attaches; if
            // the load is refused by the throttle or the cap it never runs, and loadAdInternal
            // itself resets the JS state.
            loadAdInternal(() -> {
                // 加载完成后的回调：再次校验状态后展示
                if (mRewardVideoAd.isAdReady()) {
                    showAdInternal();
                } else {
                    // Covers the load callback arriving while the SDK still reports the ad as not
                    // ready; the show attempt ends with a toast and a JS reset.
                    Log.e(TAG, "广告加载后仍未就绪");
                    showToast("广告加载失败，请稍后重试");
                    resetJsAdState();
                }
            });
        }
    }

    /**
     * 资源释放（复用）
     */
    public void release() {
        if (mRewardVideoAd != null) {
            // Only the reference is dropped; the temporary listener checks for this null so it
            // ignores callbacks that arrive afterwards.
            mRewardVideoAd = null;
            Log.d(TAG, "广告实例已销毁");
        }

        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }

        // 重置所有状态变量（包括加载失败次数）
        isAdLoaded = false;
        isPreloading = false;
        lastLoadTime = 0; // 重置加载时间戳
        // Zeroing lastLoadTime lets the next load skip the 30 second throttle.
        loadFailCount = 0; // 重置加载失败次数
        mOriginalAdListener = null; // 释放监听器
        Log.d(TAG, "广告管理器资源已完全释放");
    }

    // ---------------------- 内部方法 ----------------------
    /**
     * 游戏初始化后自动预加载
     */
    private void autoPreloadAd() {
        // Waits PRELOAD_DELAY (5000 ms) after init and checks the activity and ad readiness again
        // when it runs, since either may change during the wait.
        mMainHandler.postDelayed(() -> {
            if (getValidActivity() != null && mRewardVideoAd != null && !mRewardVideoAd.isAdReady()) {
                Log.d(TAG, "游戏初始化完成，自动预加载广告");
                preloadRewardAd();
            }
        }, PRELOAD_DELAY);
    }

    /**
     * 添加 SDK 内部监听
     */
    private void addAdListener() {
        // Stops mOriginalAdListener from being replaced when there is no ad to attach it to.
        if (mRewardVideoAd == null) return;

        // 统一广告状态监听（核心）
        mOriginalAdListener = new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // While a show waits on a load, the temporary listener from loadAdInternal is
                // attached in place of this one, so this callback only runs for other loads.
                isAdLoaded = true;
                isPreloading = false;
                loadFailCount = 0; // 重置加载失败次数
                Log.d(TAG, "广告加载完成（isAdReady=true）");
            }

            @Override
            public void onRewardedVideoAdFailed(AdError error) {
                // The pending state is read before it is cleared, so the toast further down
                // depends on whether a load was pending when the failure came in.
                boolean wasPreloading = isPreloading;
                isAdLoaded = false;
                isPreloading = false;
                loadFailCount++; // 加载失败次数+1
                Log.e(TAG, "广告加载失败（次数：" + loadFailCount + "）：" + error.getFullErrorInfo());

                // 失败后延迟重试（无论是否在展示流程，均触发）
                if (loadFailCount < MAX_RETRY_COUNT) {
                    // Example: the first two failures (count 1 and 2) each schedule a retry after
                    // LOAD_INTERVAL; the third reaches 3 and schedules none, and the next
                    // loadAdInternal call clears the count and refuses that load.
                    mMainHandler.postDelayed(() -> {
                        // 重试条件：广告未就绪+未在加载中
                        if (mRewardVideoAd != null && !mRewardVideoAd.isAdReady() && !isPreloading) {
                            // Checks again when it runs, because a show or another preload may
                            // have loaded an ad or started a load during the 30 second wait.
                            Log.d(TAG, "预加载失败，延迟重试预加载（第" + (loadFailCount + 1) + "次）");
                            preloadRewardAd(); // 触发重新加载
                        }
                    }, LOAD_INTERVAL);
                }

                // 仅主线程且加载中时弹Toast
                if (Looper.myLooper() == Looper.getMainLooper() && wasPreloading) {
                    // Runs only on the main thread and only when a load was pending; when the
                    // temporary listener forwards a failure here it has already cleared
                    // isPreloading, so this part is skipped and the toast comes only from that
                    // listener.
                    showToast("广告加载失败，请稍后重试");
                    resetJsAdState();
                }
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                isAdLoaded = false; // 无论几次，展示后重置为false
                Log.d(TAG, "广告开始播放，预加载下一条广告");

                // 播放开始后延迟触发预加载
                mMainHandler.postDelayed(() -> {
                    // The next preload goes out one second after playback starts, and only if an
                    // activity is still live.
                    if (getValidActivity() != null) {
                        preloadRewardAd(); // 预加载下一条
                    }
                }, 1000); // 延迟1秒
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo adInfo) {
                isAdLoaded = false;
                isPreloading = false;
                // Counts toward the same limit as load failures, so repeated play failures can
                // make loadAdInternal refuse the next load.
                loadFailCount++; // 播放失败也算加载失败
                Log.e(TAG, "广告播放失败：" + error.getFullErrorInfo());
                showToast("广告播放失败，请重试");
                resetJsAdState();

                // 播放失败后延迟重试预加载
                mMainHandler.postDelayed(() -> preloadRewardAd(), LOAD_INTERVAL);
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                // The JS flag is reset on close whether or not onReward fired; 2000 ms later
                // preloadRewardAd runs, and it does nothing if an ad is ready or a load is
                // pending.
                resetJsAdState();
                // 关闭广告后触发预加载下一条
                Log.d(TAG, "广告已关闭，自动预加载下一条广告");
                mMainHandler.postDelayed(() -> preloadRewardAd(), 2000); // 延迟2秒，避免频繁触发
            }

            @Override
            public void onReward(ATAdInfo adInfo) {
                Log.d(TAG, "广告奖励触发，下发奖励 | 广告信息：" + adInfo.getAdSourceCustomExt());
                // rewardCallBack runs from a main-thread post rather than inside the SDK callback.
                mMainHandler.post(() -> rewardCallBack());
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
                Log.d(TAG, "广告被点击");
            }

            // 广告播放结束回调
            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
                // 播放结束由closed回调处理，此处无需额外操作
            }
        };

        mRewardVideoAd.setAdListener(mOriginalAdListener);
    }

    /**
     * 核心加载方法：支持传入加载成功回调（用于展示流程）
     */
    private void loadAdInternal(Runnable onLoadSuccess) {
        // isPreloading is set before the throttle and cap checks, so both early returns must clear
        // it; otherwise preloadRewardAd would skip every later load. A show that comes while a load
        // is in flight skips both checks and starts no new load: it waits for that load's answer.
        boolean loadInFlight = isPreloading;
        isPreloading = true; // 标记加载中

        // 加载前检查限流和重试次数
        long currentTime = System.currentTimeMillis();
        // 检查限流（30秒内不能重复加载）
        if (!loadInFlight && currentTime - lastLoadTime < LOAD_INTERVAL) {
            // Example: after a load at t=0, a request at t=20000 gives 20000 < 30000 and is
            // refused.
            Log.e(TAG, "广告加载过于频繁，请30秒后再试");
            isPreloading = false;
            if (onLoadSuccess != null) { // 若是展示流程，提示用户
                showToast("广告加载过于频繁，请30秒后再试");
                resetJsAdState();
            }
            return;
        }
        // 检查重试次数（首次加载+2次重试）
        if (!loadInFlight && loadFailCount >= MAX_RETRY_COUNT) {
            Log.e(TAG, "广告加载重试次数已达上限（" + MAX_RETRY_COUNT + "次）");
            isPreloading = false;
            if (onLoadSuccess != null) { // 若是展示流程，提示用户
                showToast("广告暂时无法加载，请稍后重试");
                resetJsAdState();
            }
            // Clearing the count here means the call after this refusal can go through again,
            // subject to the throttle.
            loadFailCount = 0; // 重置失败次数
            return;
        }

        if (!loadInFlight) {
            // 限流检查通过，更新最后加载时间
            lastLoadTime = currentTime;
            isAdLoaded = false;

            // 注入用户信息
            Map<String, Object> localExtra = new HashMap<>();
            // Never null: with no login, an empty id or an error the user_id is an empty string,
            // and the custom data holds the open id or a fixed marker.
            String unionId = getCurrentTapUnionId();
            localExtra.put("user_id", unionId);
            localExtra.put("user_custom_data", getCurrentTapCustomData());
            // The extras are set just before load() so they reflect the account logged in when the
            // load starts.
            mRewardVideoAd.setLocalExtra(localExtra);

            // 发起广告加载请求
            Log.d(TAG, "开始加载广告（第" + (loadFailCount + 1) + "次）| 用户ID：" + unionId);
            mRewardVideoAd.load();
        }

        // 若是展示流程，添加加载成功后的临时回调
        if (onLoadSuccess != null) {
            // 保存当前的原始监听，供临时监听转发和恢复
            ATRewardVideoListener originalListener = mOriginalAdListener;
            // 临时一次性监听，加载成功后执行回调
            ATRewardVideoListener tempListener = new ATRewardVideoListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    // The saved listener's load callback is not called here, so loadFailCount is
                    // not cleared on this path.
                    isPreloading = false;
                    // After release() there is no ad to show or to give the listener back to.
                    if (mRewardVideoAd == null) return;
                    // The show runs first; the saved listener is attached again afterwards so the
                    // temporary one does not handle a later load.
                    onLoadSuccess.run(); // 执行展示回调
                    // 恢复原始监听，避免影响后续回调
                    mRewardVideoAd.setAdListener(originalListener);
                }

                @Override
                public void onRewardedVideoAdFailed(AdError error) {
                    // The failure is handed on to the main failure handler, so it is counted and a
                    // delayed retry is scheduled; the player is told and the JS flag is reset.
                    // After release() the failure is dropped.
                    isPreloading = false;
                    if (mRewardVideoAd == null) return;
                    mRewardVideoAd.setAdListener(originalListener); // 恢复原始监听
                    Log.e(TAG, "临时加载监听失败：" + error.getFullErrorInfo());
                    if (originalListener != null) {
                        originalListener.onRewardedVideoAdFailed(error);
                    }
                    showToast("广告加载失败，请稍后重试");
                    resetJsAdState();
                }

                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                    // Each remaining callback is forwarded to the saved listener, so playback,
                    // close, reward and click events still update state and schedule the next
                    // preload while the temporary listener is attached.
                    if (originalListener != null) {
                        originalListener.onRewardedVideoAdPlayStart(adInfo);
                    }
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
                    if (originalListener != null) {
                        originalListener.onRewardedVideoAdPlayEnd(adInfo);
                    }
                }

                // 转发广告播放失败回调
                @Override
                public void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo adInfo) {
                    if (originalListener != null) {
                        originalListener.onRewardedVideoAdPlayFailed(error, adInfo);
                    }
                }

                // 转发广告关闭回调
                @Override
                public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                    if (originalListener != null) {
                        originalListener.onRewardedVideoAdClosed(adInfo);
                    }
                }

                // 转发广告奖励回调
                @Override
                public void onReward(ATAdInfo adInfo) {
                    if (originalListener != null) {
                        originalListener.onReward(adInfo);
                    }
                }

                // 转发广告被点击回调
                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
                    if (originalListener != null) {
                        originalListener.onRewardedVideoAdPlayClicked(adInfo);
                    }
                }
            };
            // The temporary listener is attached after load() is called and replaces the main
            // listener until the load callback puts the saved one back.
            mRewardVideoAd.setAdListener(tempListener);
        }
    }

    /**
     * 内部展示广告方法（仅在广告就绪后调用）
     */
    private void showAdInternal() {
        // Called directly and from the load callback; the activity is read again because the load
        // may finish after the screen is gone.
        AppActivity activity = getValidActivity();
        if (activity == null) {
            Log.e(TAG, "展示广告失败：Activity无效");
            resetJsAdState();
            return;
        }

        try {
            // 进入广告场景
            ATRewardVideoAd.entryAdScenario(REWARD_TAKU_PLACEMENT_ID, SCENARIO_ID);
            mRewardVideoAd.show(activity, SCENARIO_ID);
            isAdLoaded = false; // 展示后标记为未加载
            Log.d(TAG, "广告展示指令已执行");
        } catch (Exception e) {
            Log.e(TAG, "广告展示异常", e);
            showToast("广告展示失败，请重试");
            // A show that throws is counted like a load failure, and a preload is posted after
            // PRELOAD_DELAY (5000 ms) rather than the 30 second delay used after a failed load.
            loadFailCount++; // 异常也算加载失败
            isPreloading = false;
            resetJsAdState();
            // 异常也触发预加载重试
            mMainHandler.postDelayed(() -> preloadRewardAd(), PRELOAD_DELAY);
        }
    }

    /**
     * 内部奖励回调
     */
    private void rewardCallBack() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", true);
            jsonObject.put("msg", "奖励发放成功");

            String result = jsonObject.toString();
            // The JSON goes between single quotes in a script call; its fixed keys, boolean and
            // message contain no single quote, so the text stays one string literal.
            GameHelper.callTsFunction("window['MayiRewardAdCallback']('" + result + "')");
            Log.d(TAG, "奖励已回调到JS：" + result);
        } catch (Exception e) {
            Log.e(TAG, "奖励回调JS异常", e);
            // A failure to deliver the reward still resets the JS showing flag.
            resetJsAdState();
        }
    }

    /**
     * 获取Tap当前用户的UnionId
     */
    private String getCurrentTapUnionId() {
        try {
            TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
            if (currentAccount == null) {
                Log.d(TAG, "当前无Tap登录账号，返回空UnionId");
                return "";
            }

            String unionId = currentAccount.getUnionId();
            // An empty string, not null, is returned when there is no account, no id or an
            // exception.
            return TextUtils.isEmpty(unionId) ? "" : unionId;
        } catch (Exception e) {
            Log.e(TAG, "获取Tap UnionId异常", e);
            return "";
        }
    }

    /**
     * 获取Tap用户自定义数据
     */
    private String getCurrentTapCustomData() {
        try {
            TapTapAccount currentAccount = TapTapLogin.getCurrentTapAccount();
            if (currentAccount == null) {
                return "tap_user_not_login";
            }
            // Gives a fixed marker when nobody is logged in, ";tap_openid=" plus the open id or
            // "unknown" otherwise, and an error marker on exception.
            return ";tap_openid=" + (currentAccount.getOpenId() == null ? "unknown" : currentAccount.getOpenId());
        } catch (Exception e) {
            Log.e(TAG, "获取Tap自定义数据异常", e);
            return "tap_user_data_error";
        }
    }

    /**
     * 获取有效Activity（空安全）
     */
    private AppActivity getValidActivity() {
        if (mActivityRef == null) return null;

        AppActivity activity = mActivityRef.get();
        // A finishing or destroyed activity counts the same as one already collected, so shows,
        // loads and toasts stop once the screen is going away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    /**
     * 主线程Toast
     */
    private void showToast(String msg) {
        AppActivity activity = getValidActivity();
        if (activity == null) return;

        // runOnUiThread lets a callback on any thread show the toast; the activity was checked as
        // live just before posting.
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 重置JS广告状态
     */
    private void resetJsAdState() {
        try {
            // Sets window.isAdShowing to false in the script layer; exceptions are logged and
            // swallowed so each error path above can call this freely.
            GameHelper.callTsFunction("window.isAdShowing = false");
            Log.d(TAG, "JS广告状态已重置");
        } catch (Exception e) {
            Log.e(TAG, "重置JS广告状态失败", e);
        }
    }
}
