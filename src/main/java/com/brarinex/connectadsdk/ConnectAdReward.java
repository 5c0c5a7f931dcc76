/*
 * Shows one rewarded video ad by trying ad networks in turn: Google Mobile Ads (type 1) and MoPub
 * (type 2), in an order read from ConnectAd.REWARDVIDEO_ORDER_IDS. The constructor resolves the
 * caller's network keys to ad unit ids and turns the order into a queue. Each showAd() pops the
 * next network type and starts a load. The network listeners show the ad once it has loaded. On a
 * failure they call onFail and then showAd() again, so attempts run down the queue until an ad
 * closes or the queue is empty. onDone clears the listener, which ends all reporting from that
 * instance.
 */
package com.brarinex.connectadsdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brarinex.connectadsdk.models.AdUnitList;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance is one attempt. The queue indices, the per-network counters and the playback flags
 * are never reset by the public entry points, so a new attempt needs a new instance.
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class ConnectAdReward {

    private List<String> mGoogleID = new ArrayList<>();
    private List<String> mMoPubID = new ArrayList<>();

    private OnConnectAdRewardListener mListener;
    private Context mContext;
    private RewardedVideoAd mGoogleAd;
    // Raw network order copied from ConnectAd; showAd() reads the adOrderIdUpdated copy instead.
    private int[] adOrderId;
    // Network type of the entry most recently popped from the queue.
    private int mAdOrder = 0;
    private int adFailures;
    // Caller's map from network type to ConnectAd key; its size is the number of failures that
    // counts as "no ad available".
    private Map<Integer, String> adUnitIds;

    // Zero-based index storing the next data to pop
    private int front = 0;

    // Zero-based index from which data can be push
    private int rear = -1;

    // Amount of data stored in the queue
    private int count = 3;

    // Max amount of data held by the queue
    private int capacity = 3;

    // Working order list that front, count and capacity index into; its size overrides the default
    // capacity and count of 3.
    private ArrayList<Integer> adOrderIdUpdated;

    // Index of the next id to use in mGoogleID. It is bumped before each Google load, so a second
    // Google entry in the order uses the next id.
    private int admobIncrementer = 0;
    private int mopubIncrementer = 0;

    // These three are cleared at the start of each showAd() attempt. The MoPub callbacks use them
    // to tell a failure before playback from one during playback.
    private boolean videoStarted;
    private boolean videoFailed;
    private MoPubErrorCode playbackErrorCode;
    private String currentMoPubID;

    // adType arguments are 1 for Google and 2 for MoPub, as passed by the listeners below.
    public interface OnConnectAdRewardListener {

        void onRewardVideoStarted(int adType);

        void onRewardVideoClosed(int adType);

        void onRewardVideoClicked(int adType);

        void onRewardedVideoCompleted(int adType, com.brarinex.connectadsdk.models.RewardItem rewardItem);

        void onRewardFail(int adType, String message);

        void onRewardNoAdAvailable();
    }

    /**
     * Reward ad class to present an ad to user
     *
     * @param context    context to present the ad full screen
     * @param listener   listener to receive call backs
     * @param adUnitsIds Map of ad networks to ad unit keys. Key = ad network type (1 = Google, 2 = MoPub),
     *                   Value = key of the ad unit id in ConnectAd.adUnitsIds.
     */
    public ConnectAdReward(Context context, OnConnectAdRewardListener listener, Map<Integer, String> adUnitsIds) {
        // An explicit listener wins. A context that implements the interface is used only when
        // listener is null; otherwise no callbacks are delivered.
        if (listener != null) {
            mListener = listener;
        } else if (context instanceof OnConnectAdRewardListener) {
            mListener = (OnConnectAdRewardListener) context;
        }
        mContext = context;
        adOrderId = ConnectAd.REWARDVIDEO_ORDER_IDS;
        adOrderIdUpdated = new ArrayList<>();
        for (int i = 0; i < adOrderId.length; i++) {
            adOrderIdUpdated.add(adOrderId[i]);
        }
        // Each key is resolved in two steps, first through the caller's map and then through
        // ConnectAd.adUnitsIds. Keys other than 1 and 2 are ignored.
        for (int adUnitKey : adUnitsIds.keySet()) {
            switch (adUnitKey) {
                case 1: {
                    try {
                        String googleAdUnitId = ConnectAd.adUnitsIds.get(adUnitsIds.get(adUnitKey));
                        if (googleAdUnitId != null) {
                            mGoogleID.add(googleAdUnitId);
                            if (mGoogleID.size() > 1) {
                                int indexOfPosition = adOrderIdUpdated.lastIndexOf(1) + 1;
                                adOrderIdUpdated.add(indexOfPosition, 1);
                            }
                        }
                    } catch (NullPointerException e) {
                        // The exception is logged and that network is left without an id. A later
                        // showGoogle or showMoPub for it then reports an incorrect-id failure.
                        Log.e("ConnectAd", "connectedAdUnitIdError - The connectedAdUnitId you have provided is invalid.");
                    }
                }
                break;
                case 2: {
                    try {
                        String moPubAdUnitId = ConnectAd.adUnitsIds.get(adUnitsIds.get(adUnitKey));
                        if (moPubAdUnitId != null) {
                            mMoPubID.add(moPubAdUnitId);
                            if (mMoPubID.size() > 1) {
                                int indexOfPosition = adOrderIdUpdated.lastIndexOf(2) + 1;
                                adOrderIdUpdated.add(indexOfPosition, 2);
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.e("ConnectAd", "connectedAdUnitIdError - The connectedAdUnitId you have provided is invalid.");
                    }
                }
                break;
            }
        }
        // The queue spans the whole order list. For example, an order of 1, 2, 3 gives capacity
        // and count 3, so at most three entries are popped before isEmpty() is true.
        capacity = adOrderIdUpdated.size();
        count = adOrderIdUpdated.size();
        this.adUnitIds = adUnitsIds;
    }

    //Removes the front element of the queue.
    public void dequeue() {
        // The modulo wraps front back to 0 after the last entry. count, not front, decides when
        // the queue is exhausted.
        front = (front + 1) % capacity;
        count--;
    }

    //Returns true if count is equal to 0.
    public Boolean isEmpty() {
        return size() == 0;
    }

    //Returns the amount of data on the queue.
    public int size() {
        return count;
    }

    //This is the starting method for when we want to present an ad to the user.
    //showAd as in we are attempting to request an ad, then presenting the ad.
    public void showAd() {
        videoStarted = false;
        videoFailed = false;
        playbackErrorCode = null;
        // Each call consumes one queue entry. The failure paths below call this method again,
        // which is what moves the attempt on to the next network.
        if (!isEmpty()) {
            mAdOrder = adOrderIdUpdated.get(front);
            dequeue();
            if (ConnectAd.IsShowAd(this)) {
                switch (mAdOrder) {
                    case 1:
                        showGoogle(admobIncrementer);
                        break;
                    case 2:
                        showMoPub(mopubIncrementer);
                        break;
                    // Type 3 starts no load and simply moves to the following entry. Any other
                    // value pops an entry and does nothing.
                    case 3:
                        showAd();
                        break;
                }
            } else {
                // Both exits through onDone(-1) drop the listener without any callback, so an
                // exhausted queue is silent apart from failures already reported.
                onDone(-1);
            }
        } else {
            // No ad networks left to try
            onDone(-1);
        }
    }

    //Resets the queue and requests an ad from the given network.
    private void showAd(final int adType) {
        front = 0;
        rear = -1;
        count = 3;
        adOrderId = ConnectAd.INTERSTITIAL_ORDER_IDS;
        if (ConnectAd.IsShowAd(this)) {
            switch (adType) {
                case 1:
                    showGoogle(admobIncrementer);
                    break;
                case 2:
                    showMoPub(mopubIncrementer);
                    break;
                case 3:
                    showAd();
                    break;
            }
        } else {
            onDone(-1);
        }
    }

    // The attempt starts inside the factory. The caller gets back the instance whose listeners are
    // already registered.
    private static ConnectAdReward showAdWithCallback(Context context, OnConnectAdRewardListener listener, Map<Integer, String> adUnitsIds) {
        ConnectAdReward ad = new ConnectAdReward(context, listener, adUnitsIds);
        ad.showAd();
        return ad;
    }

    private ConnectAdReward showAdWithCallback(Context context, OnConnectAdRewardListener listener, Map<Integer, String> adUnitsIds, int adType) {
        ConnectAdReward ad = new ConnectAdReward(context, listener, adUnitsIds);
        ad.showAd(adType);
        return ad;
    }

    //ShowAd first called from outside of the sdk to present an Reward Video ad.
    //For full supported ads of the sdk refer to adUnitsIds.
    public static ConnectAdReward showAd(Context context, OnConnectAdRewardListener listener, Map<Integer, String> adUnitsIds) {
        return showAdWithCallback(context, listener, adUnitsIds);
    }

    //ShowAd first called from outside of the sdk to present an Reward Video ad.
    //For supported ads refer to AdUnitList.
    public static ConnectAdReward showAd(Context context, OnConnectAdRewardListener listener, AdUnitList adUnitList) {
        Log.d("ConnectAd", "gotshowadcall");
        // The AdUnitList is reduced to its network-to-key map, so both public overloads share the
        // same constructor path.
        return showAdWithCallback(context, listener, adUnitList.getAdUnits());
    }

    //If we are done with the ad.
    private void onDone(int adType) {
        // Nulling the listener makes every later callback from the network SDKs a no-op for this
        // attempt.
        mListener = null;
        mGoogleAd = null;
        adFailures = 0;
    }

    //If we failed with the ad.
    private void onFail(int adType, String message, boolean checkForNoAdAvailable) {
        if (mListener != null) {
            // The failure is reported to the listener and then counted. For example, with a map
            // holding keys 1 and 2, a Google failure followed by a MoPub failure reaches 2 and
            // triggers onRewardNoAdAvailable.
            mListener.onRewardFail(adType, message);
        }
        adFailures++;
        mGoogleAd = null;
        if (checkForNoAdAvailable) {
            if (adUnitIds != null) {
                if (adFailures == adUnitIds.size()) {
                    if (mListener != null) {
                        mListener.onRewardNoAdAvailable();
                    }
                }
            }
        }
    }

    //to present a google Reward Video
    private void showGoogle(int index) {
        // The counter is advanced before index is used. The current call still reads the id at the
        // old value.
        admobIncrementer++;
        if (mGoogleID.size() > 0 && mGoogleID.get(index) != null) {
            mGoogleAd = MobileAds.getRewardedVideoAdInstance(mContext);
            mGoogleAd.setRewardedVideoAdListener(mGoogleListener);
            // Nothing is shown here: display happens in mGoogleListener.onRewardedVideoAdLoaded
            // once the load succeeds.
            mGoogleAd.loadAd(mGoogleID.get(index), ConnectAd.getGoogleAdRequest());
        } else {
            // The attempt falls through to the next queued network after reporting.
            failIncorrectId(1);
            showAd();
        }
    }

    private void failIncorrectId(int adNetwork) {
        // A null adUnitIds map reports the failure without checking for the network key
        if (adUnitIds == null || adUnitIds.containsKey(adNetwork)) {
            onFail(adNetwork, mContext.getString(R.string.incorrect_ad_unit_id_message), true);
        }
    }

    //to present a MoPub Reward Video
    private void showMoPub(int index) {
        mopubIncrementer++;
        if (mMoPubID.size() > 0 && mMoPubID.get(index) != null) {
            // The id is kept in a field because the load-success callback shows currentMoPubID
            // rather than the id it receives.
            currentMoPubID = mMoPubID.get(index);
            MoPubRewardedVideos.loadRewardedVideo(mMoPubID.get(index));
            MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
        } else {
            failIncorrectId(2);
            showAd();
        }
    }

    private RewardedVideoAdListener mGoogleListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            // The ad is shown as soon as it loads, with no separate show step for the caller.
            mGoogleAd.show();
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {
            if (mListener != null) {
                mListener.onRewardVideoStarted(1);
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (mListener != null) {
                mListener.onRewardVideoClosed(1);
            }
            // A normal close ends the attempt. No further networks are tried after an ad has been
            // displayed.
            onDone(1);
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            if (mListener != null) {
                com.brarinex.connectadsdk.models.RewardItem rewardItemLocal = new com.brarinex.connectadsdk.models.RewardItem();
                rewardItemLocal.setAmount(rewardItem.getAmount());
                rewardItemLocal.setCurrencyType(rewardItem.getType());
                mListener.onRewardedVideoCompleted(1, rewardItemLocal);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            if (mListener != null) {
                mListener.onRewardVideoClicked(1);
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Log.e("Failure", "ConnectAdReward : type = AdMob, error code = " + errorCode);
            // The failure counts toward the no-ad check, and the failed instance is dropped before
            // the next network is tried.
            onFail(1, "ConnectAdReward : type = AdMob, error code = " + errorCode, true);
            mGoogleAd = null;
            showAd();
        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };

    public MoPubRewardedVideoListener rewardedVideoListener = new MoPubRewardedVideoListener() {
        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            MoPubRewardedVideos.showRewardedVideo(currentMoPubID);
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            // Load failures and playback errors share one handler. Which path it takes depends on
            // whether playback has begun.
            handleMoPubFailure(errorCode);
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            videoStarted = true;
            if (mListener != null) {
                mListener.onRewardVideoStarted(2);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            handleMoPubFailure(errorCode);
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            if (mListener != null) {
                mListener.onRewardVideoClicked(2);
            }
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            // A video that started and then hit a playback error is reported as a failure only
            // now, at close. That failure does not count toward onRewardNoAdAvailable, and the
            // next network is tried.
            if (videoStarted && videoFailed) {
                onFail(2, "ConnectAdReward : type = MoPub, error code = " + playbackErrorCode, false);
                showAd();
            } else {
                if (mListener != null) {
                    mListener.onRewardVideoClosed(2);
                }
                onDone(2);
            }
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            if (mListener != null) {
                com.brarinex.connectadsdk.models.RewardItem rewardItem = new com.brarinex.connectadsdk.models.RewardItem();
                rewardItem.setAmount(reward.getAmount());
                rewardItem.setCurrencyType(reward.getLabel());
                mListener.onRewardedVideoCompleted(2, rewardItem);
            }
        }
    };

    /**
     * Handle MoPub failures that can occur at the request or playback stages
     *
     * @param errorCode An error code containing details of the failure
     */
    private void handleMoPubFailure(MoPubErrorCode errorCode) {
        // The error is stored in every case, so that onRewardedVideoClosed can report it later if
        // playback had already started.
        videoFailed = true;
        playbackErrorCode = errorCode;
        // Before playback, the failure is reported at once and the next network is tried. After
        // playback has started, the handling waits for the close callback.
        if (!videoStarted) {
            Log.e("Failure", "ConnectAdReward : type = MoPub, error code = " + errorCode);
            onFail(2, "ConnectAdReward : type = MoPub, error code = " + errorCode, true);
            showAd();
        }
    }


}
