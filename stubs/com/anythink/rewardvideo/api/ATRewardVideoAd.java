// Stand-in for the Taku/AnyThink ad SDK's rewarded video ad: no ad network, it answers on the main looper.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATRewardVideoAd {

    private static final String TAG = "ATRewardVideoAd";
    /** Whether loads are filled; only a test sets it false. */
    public static boolean fill = true;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private ATRewardVideoListener mListener;
    private Map<String, Object> mLocalExtra;
    private boolean mReady;

    public ATRewardVideoAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public static void entryAdScenario(String placementId, String scenarioId) {
    }

    public void setAdListener(ATRewardVideoListener listener) {
        mListener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        mLocalExtra = localExtra;
    }

    public boolean isAdReady() {
        return mReady;
    }

    public void load() {
        Log.d(TAG, "load: placementId=" + mPlacementId + ", localExtra=" + mLocalExtra);
        mHandler.post(() -> {
            if (fill) {
                mReady = true;
                mListener.onRewardedVideoAdLoaded();
            } else {
                mListener.onRewardedVideoAdFailed(new AdError("4001", "no fill"));
            }
        });
    }

    /**
     * This show ignores activity and scenarioId, unlike the SDK, which plays the ad in the given
     * activity.
     */
    public void show(Activity activity, String scenarioId) {
        ATAdInfo adInfo = new ATAdInfo();
        if (!mReady) {
            mHandler.post(() -> mListener.onRewardedVideoAdPlayFailed(new AdError("4002", "ad not ready"), adInfo));
            return;
        }
        mReady = false;
        play(0, adInfo);
    }

    // Each step of the play is posted after the one before it has run.
    private void play(int step, ATAdInfo adInfo) {
        mHandler.post(() -> {
            switch (step) {
                case 0:
                    mListener.onRewardedVideoAdPlayStart(adInfo);
                    break;
                case 1:
                    mListener.onReward(adInfo);
                    break;
                case 2:
                    mListener.onRewardedVideoAdPlayEnd(adInfo);
                    break;
                default:
                    mListener.onRewardedVideoAdClosed(adInfo);
                    return;
            }
            play(step + 1, adInfo);
        });
    }
}
