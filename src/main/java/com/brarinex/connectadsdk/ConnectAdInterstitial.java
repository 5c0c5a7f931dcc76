/*
 * Loads and shows one interstitial ad by working through a queue of provider codes, falling back
 * to the next provider whenever one fails. Each constructor picks the listener, copies
 * ConnectAd.INTERSTITIAL_ORDER_IDS into adOrderIdUpdated and starts loading at once, either a
 * chosen provider or the head of that queue. AdMob and MoPub report back through their SDK
 * listeners, while the ConnectAd path fetches HTML with Retrofit and opens it in
 * ConnectAdWebViewActivity, whose close and click events return through the static
 * connectAdOnWebViewListener. Every failure passes through onFail and then loadAd(), which
 * dequeues the next code, and destroy() drops the listener so later callbacks reach nobody.
 */
package com.brarinex.connectadsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brarinex.connectadsdk.activity.ConnectAdWebViewActivity;
import com.brarinex.connectadsdk.apicall.Api;
import com.brarinex.connectadsdk.models.AdUnitList;
import com.brarinex.connectadsdk.models.ApiResponse;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectAdInterstitial {

    /**
     * When true, a loaded AdMob ad is shown as soon as it arrives; when false the caller has to
     * call showLoadedAd() itself.
     */
    private boolean mIsAutoStart;

    private InterstitialAd mGoogleAd;
    private MoPubInterstitial mInterstitial;
    private OnConnectAdInterstitialListener mListener;
    private Context mContext;
    private List<String> mGoogleID = new ArrayList<>();
    private List<String> mMoPubID = new ArrayList<>();
    /**
     * Provider code most recently taken from the queue by loadAd().
     */
    private int mAdOrder = 0;
    /**
     * capacity, front and count treat adOrderIdUpdated as a circular queue: front is the next
     * index to read and count is how many reads remain.
     */
    private int capacity = 3;
    private int front = 0;
    private int rear = -1;
    private int count = 3;
    /**
     * Default provider order copied from ConnectAd.INTERSTITIAL_ORDER_IDS; the working copy is
     * adOrderIdUpdated.
     */
    private int[] adOrderId;
    /**
     * Static, so each new instance replaces it, and web-view close and click events always reach
     * the instance that was built last.
     */
    public static ConnectAdOnWebViewListener connectAdOnWebViewListener;
    /**
     * Running failure count that onFail compares against the number of requested providers;
     * destroy() sets it back to zero.
     */
    private int adFailures = 0;

    /**
     * Provider code to ConnectAd unit key, assigned only by the constructor that takes a map
     * without an order; while it is null, onFail never reports "no ad available".
     */
    private Map<Integer, String> adUnitIds;
    /**
     * Index into mGoogleID for the next AdMob attempt; loadGoogle advances it on each call, so
     * repeated AdMob entries in the queue use successive ids.
     */
    private int admobIncrementer = 0;
    private int mopubIncrementer = 0;
    /**
     * Working queue of provider codes: the default order plus one extra copy of a provider code
     * for each additional id of that provider.
     */
    private ArrayList<Integer> adOrderIdUpdated;


    // Constructors
    // =================
    // Provider codes: 1 = AdMob, 2 = MoPub, 3 = ConnectAd API

    public ConnectAdInterstitial(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds, int adOrder) {
        // An explicit listener wins; otherwise the context is used if it implements the interface,
        // and if neither applies mListener stays null and every event is dropped.
        if (listener != null) {
            mListener = listener;
        } else if (context instanceof OnConnectAdInterstitialListener) {
            mListener = (OnConnectAdInterstitialListener) context;
        }
        connectAdOnWebViewListener = new ConnectAdOnWebViewListener() {

            // Closing the web view counts as a close by provider 3 and then releases the listener.
            @Override
            public void onWebViewListenerClosed() {
                if(mListener != null) {
                    mListener.onInterstitialClosed(3);
                    destroy();
                }
            }

            @Override
            public void onWebViewListenerClicked() {
                if(mListener != null) {
                    mListener.onInterstitialClicked(3);
                }
            }
        };
        mContext = context;
        mIsAutoStart = isAutoStart;
        front = 0;
        rear = -1;
        count = 3;
        // front, rear and count are reset here, but capacity keeps its field default of 3, so the
        // queue wraps after three entries.
        adOrderId = ConnectAd.INTERSTITIAL_ORDER_IDS;
        adOrderIdUpdated = new ArrayList<>();
        for (int i = 0; i < adOrderId.length; i++) {
            adOrderIdUpdated.add(adOrderId[i]);
        }
        // Map keys are provider codes; each value is looked up in ConnectAd.adUnitsIds to get the
        // real unit id, and a missing entry is skipped without a message in this constructor.
        for ( Integer key : adUnitIds.keySet() ) {
            switch (key) {
                case 1:
                    try {
                        if( ConnectAd.adUnitsIds.get(adUnitIds.get(key)) != null ) {
                            mGoogleID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(key)));
                            if(mGoogleID.size()>1) {
                                // Inserts another copy of code 1 right after its last copy so the
                                // extra id is tried straight after the first one, e.g. [1,2,3]
                                // with lastIndexOf(1)=0 becomes [1,1,2,3].
                                adOrderIdUpdated.add(adOrderIdUpdated.lastIndexOf(1) + 1, 1);
                            }
                        }
                    } catch (NullPointerException e) {
                    }
                    break;
                case 2:
                    try {
                        if( ConnectAd.adUnitsIds.get(adUnitIds.get(key)) != null ) {
                            mMoPubID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(key)));
                            if(mMoPubID.size()>1) {
                                adOrderIdUpdated.add(adOrderIdUpdated.lastIndexOf(2) + 1, 2);
                            }
                        }
                    } catch (NullPointerException e) {

                    }

                    break;
            }
        }
        // Starts with the requested provider rather than the queue head; when that provider fails,
        // its listener calls loadAd(), which then reads the queue from front 0.
        loadAd(adOrder);
    }


    public ConnectAdInterstitial(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds) {
        // Only this constructor stores the map, so the failure counting in onFail and the key
        // check in failIncorrectId apply only to instances built here.
        this.adUnitIds = adUnitIds;
        if (listener != null) {
            mListener = listener;
        } else if (context instanceof OnConnectAdInterstitialListener) {
            mListener = (OnConnectAdInterstitialListener) context;
        }
        connectAdOnWebViewListener = new ConnectAdOnWebViewListener() {

            @Override
            public void onWebViewListenerClosed() {
                if(mListener != null) {
                    mListener.onInterstitialClosed(3);
                    destroy();
                }
            }

            @Override
            public void onWebViewListenerClicked() {
                if(mListener != null) {
                    mListener.onInterstitialClicked(3);
                }
            }
        };
        mContext = context;
        mIsAutoStart = isAutoStart;
        adOrderId = ConnectAd.INTERSTITIAL_ORDER_IDS;
        adOrderIdUpdated = new ArrayList<>();
        for (int i = 0; i < adOrderId.length; i++) {
            adOrderIdUpdated.add(adOrderId[i]);
        }
        for ( Integer key : adUnitIds.keySet() ) {
            switch (key) {
            case 1:
                try {
                    if( ConnectAd.adUnitsIds.get(adUnitIds.get(key)) != null ) {
                        mGoogleID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(key)));
                        if(mGoogleID.size()>1) {
                            adOrderIdUpdated.add(adOrderIdUpdated.lastIndexOf(1) + 1, 1);
                        }
                    } else {
                        // Unlike the constructor above, a key missing from ConnectAd.adUnitsIds is
                        // logged here rather than skipped silently.
                        Log.e("connectedAdUnitIdError","The connectedAdUnitId you have provided is invalid.");
                    }
                } catch (NullPointerException e) {
                    Log.e("connectedAdUnitIdError","The connectedAdUnitId you have provided is invalid.");
                }
                break;
            case 2:
                try {
                    if( ConnectAd.adUnitsIds.get(adUnitIds.get(key)) != null ) {
                        mMoPubID.add(ConnectAd.adUnitsIds.get(adUnitIds.get(key)));
                        if(mMoPubID.size()>1) {
                            adOrderIdUpdated.add(adOrderIdUpdated.lastIndexOf(2) + 1, 2);
                        }
                    } else {
                        Log.e("connectedAdUnitIdError","The connectedAdUnitId you have provided is invalid.");
                    }
                } catch (NullPointerException e) {
                    Log.e("connectedAdUnitIdError","The connectedAdUnitId you have provided is invalid.");
                }

                break;
            }
        }

        // The queue is sized to the full list, extra copies included, so every entry is tried
        // exactly once; for [1,1,2,3] that gives four attempts before the queue runs dry.
        capacity = adOrderIdUpdated.size();
        count = adOrderIdUpdated.size();
        loadAd();
    }

    /**
     * No unit ids are mapped here, so mGoogleID and mMoPubID stay empty and an AdMob or MoPub
     * entry in the queue fails through failIncorrectId and moves on.
     */
    public ConnectAdInterstitial(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, int adOrder) {
        if (listener != null) {
            mListener = listener;
        } else if (context instanceof OnConnectAdInterstitialListener) {
            mListener = (OnConnectAdInterstitialListener) context;
        }
        connectAdOnWebViewListener = new ConnectAdOnWebViewListener() {

            @Override
            public void onWebViewListenerClosed() {
                if(mListener != null) {
                    mListener.onInterstitialClosed(3);
                    destroy();
                }
            }

            @Override
            public void onWebViewListenerClicked() {
                if(mListener != null) {
                    mListener.onInterstitialClicked(3);
                }
            }
        };
        mContext = context;
        mIsAutoStart = isAutoStart;
        front = 0;
        rear = -1;
        count = 3;
        adOrderId = ConnectAd.INTERSTITIAL_ORDER_IDS;
        adOrderIdUpdated = new ArrayList<>();
        for (int i = 0; i < adOrderId.length; i++) {
            adOrderIdUpdated.add(adOrderId[i]);
        }
        loadAd(adOrder);
    }

    /**
     * The only showAdWithCallback overload that the public showAd methods call; it always goes
     * through the constructor that reads the order from the queue.
     */
    private static ConnectAdInterstitial showAdWithCallback(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds) {
        return new ConnectAdInterstitial(context, isAutoStart, listener, adUnitIds);
    }

    private ConnectAdInterstitial showAdWithCallback(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds, int adOrder) {
        return new ConnectAdInterstitial(context, isAutoStart, listener, adUnitIds, adOrder);
    }

    private ConnectAdInterstitial showAdWithCallback(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, int adOrder) {
        return new ConnectAdInterstitial(context, isAutoStart, listener, adOrder);
    }

    public static ConnectAdInterstitial showAd(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, Map<Integer, String> adUnitIds) {
        return showAdWithCallback(context, isAutoStart, listener, adUnitIds);
    }

    /**
     * Unwraps the AdUnitList into the provider-code map used by the map constructor.
     */
    public static ConnectAdInterstitial showAd(Context context, boolean isAutoStart, OnConnectAdInterstitialListener listener, AdUnitList adUnitList) {
        return showAdWithCallback(context, isAutoStart, listener, adUnitList.getAdUnits());
    }

    // Dequeue the front.
    // then set the next as front
    public void dequeue() {
        // The modulo wraps the index, e.g. with capacity 4 a front of 3 becomes 0; count drops so
        // isEmpty turns true after capacity reads.
        front = (front + 1) % capacity;
        count--;
    }

    // check if queue is empty
    public Boolean isEmpty() {
        // Emptiness depends only on count, which starts equal to capacity, so there is no separate
        // full or empty flag.
        return (size() == 0);
    }

    // return size of queue
    public int size() {
        return count;
    }

    /**
     * Takes the next provider code from the queue and starts its load; this is also the fallback
     * step that every failure path calls.
     */
    private void loadAd() {
        if (!isEmpty()) {

            mAdOrder = adOrderIdUpdated.get(front);
            // The entry is dequeued before the load starts, so a failure from this provider moves
            // on to the next entry instead of retrying the same one.
            dequeue();

            // Even with entries left, the load is abandoned when ConnectAd.IsShowAd(this) returns
            // false, and the caller is told with provider -1.
            if (ConnectAd.IsShowAd(this)) {
                switch (mAdOrder) {
                    case 1:
                        loadGoogle(admobIncrementer);
                        break;

                    case 2:
                        loadMoPub(mopubIncrementer);
                        break;

                    case 3:
                        // The ConnectAd API path always passes index 0, so it reads the same
                        // connectedAPIIntersistial entry on every attempt.
                        callApi(0);
                        break;
                }

            } else {
                onDone(-1);
                destroy();
            }
        } else {
            // An exhausted queue is reported as onInterstitialDone(-1), not as a failure, and then
            // the instance releases its listener.
            onDone(-1);
            destroy();
        }
    }

    /**
     * Loads one given provider without touching the queue; a code other than 1, 2 or 3 starts
     * nothing and sends no callback.
     */
    private void loadAd(int adType) {
        if (ConnectAd.IsShowAd(this)) {
            switch (adType) {
                case 1:
                    loadGoogle(admobIncrementer);
                    break;
                case 2:
                    loadMoPub(mopubIncrementer);
                    break;
                case 3:
                    callApi(0);
                    break;
            }
        } else {
            onDone(-1);
            destroy();
        }
    }


    /**
     * Only an AdMob ad is shown here; MoPub shows itself in onInterstitialLoaded, and the
     * ConnectAd path opens its activity straight from the API response.
     */
    public void showLoadedAd() {
        if (ConnectAd.IsShowAd(this)) {
            if (mGoogleAd != null && mGoogleAd.isLoaded()) {
                mGoogleAd.show();
            }

        } else {
            onDone(-1);
            destroy();
        }
    }


    /**
     * Clears the AdMob listener before dropping the ad so that no further AdMob events reach this
     * instance; the MoPub interstitial and its listener are left alone.
     */
    public void destroy() {
        if (mGoogleAd != null) {
            mGoogleAd.setAdListener(null);
            mGoogleAd = null;
        }

        mListener = null;
        adFailures = 0;
    }

    /**
     * Provider values match the codes used in the queue; onInterstitialDone also receives -1 when
     * nothing could be shown.
     */
    public interface OnConnectAdInterstitialListener extends Serializable {
        void onInterstitialDone(int provider);

        void onInterstitialFailed(int provider, String error);

        void onInterstitialClicked(int provider);

        void onInterstitialClosed(int provider);

        public void onInterstitialNoAdAvailable();
    }

    private void onDone(int provider) {
        if (mListener != null) {
            mListener.onInterstitialDone(provider);
        }

    }

    /**
     * The listener hears about every single failure; onInterstitialNoAdAvailable fires only when
     * the count equals the number of mapped providers plus one, e.g. the third failure for a
     * two-entry map.
     */
    private void onFail(int provider, String error) {
        if (mListener != null) {
            mListener.onInterstitialFailed(provider, error);
        }

        adFailures++;

        if(adUnitIds != null) {
            if ((adUnitIds.size() + 1) == adFailures) {
                if (mListener != null) {
                    mListener.onInterstitialNoAdAvailable();
                }
            }
        }

    }

    // Listeners
    // =================

    // Google

    private AdListener mGoogleListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (mIsAutoStart)
                showLoadedAd();

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            // The failure is reported and the ad dropped before loadAd() runs, so the next
            // provider starts with a fresh instance.
            Log.e("ConnectAd", "ConnectAdInterstitial : type = AdMob, error code = " + errorCode);
            onFail(1, "ConnectAdInterstitial : type = AdMob, error code = " + errorCode);
            mGoogleAd = null;

            loadAd();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            if (mListener != null)
                mListener.onInterstitialClosed(1);
            destroy();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            // AdMob counts an opened ad as done, while MoPub reports done on onInterstitialShown
            // and the ConnectAd path reports it once the activity starts.
            if (mListener != null)
                mListener.onInterstitialDone(1);

        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();

            if (mListener != null)
                mListener.onInterstitialClicked(1);
        }
    };

    // MoPub

    private MoPubInterstitial.InterstitialAdListener mMoPubListener = new MoPubInterstitial.InterstitialAdListener() {

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            Log.d("Loaded", interstitial.toString());
            // MoPub ads are shown the moment they load, whatever mIsAutoStart holds.
            mInterstitial.show();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            Log.e("Failure", "ConnectAdInterstitial : type = MoPub, error code = " + errorCode);
            onFail(2, "ConnectAdInterstitial : type = MoPub, error code = " + errorCode);
            // Cleared before loadAd() so that a later MoPub attempt builds a new interstitial.
            mInterstitial = null;
            loadAd();
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            onDone(2);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            if (mListener != null)
                mListener.onInterstitialClicked(2);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            if (mListener != null)
                mListener.onInterstitialClosed(2);

            // Releases the listener after the close so that nothing else is reported for this ad.
            destroy();
        }
    };

    // -------------------
    // Admob Loading
    // -------------------

    private void loadGoogle(int incrementer) {
        // The counter moves up before the id is read, so this call uses index incrementer and the
        // next AdMob attempt uses the index after it.
        admobIncrementer++;
        if(mGoogleID.size() > 0 && mGoogleID.get(incrementer) != null) {
            mGoogleAd = new InterstitialAd(mContext);
            mGoogleAd.setAdUnitId(mGoogleID.get(incrementer));
            mGoogleAd.setAdListener(mGoogleListener);
            mGoogleAd.loadAd(ConnectAd.getGoogleAdRequest());
        } else {
            failIncorrectId(1);
            // With no usable id the queue simply advances, so a missing AdMob id costs one queue
            // entry and no network request.
            loadAd();
        }
    }

    // -------------------
    // MoPub Loading
    // -------------------

    private void loadMoPub(int incrementer) {
        mopubIncrementer++;
        if(mMoPubID.size() > 0 && mMoPubID.get(incrementer) != null ) {
            // The context is cast to Activity, so MoPub loading needs an instance built with an
            // Activity context.
            mInterstitial = new MoPubInterstitial((Activity) mContext, mMoPubID.get(incrementer));
            mInterstitial.setInterstitialAdListener(mMoPubListener);
            mInterstitial.load();
        } else {
            failIncorrectId(2);
            loadAd();
        }
    }

    // Reports a failure only for providers that were requested (or when no ids were given)
    private void failIncorrectId(int provider) {
        if (adUnitIds == null || adUnitIds.containsKey(provider)) {
            onFail(provider, mContext.getString(R.string.incorrect_ad_unit_id_message));
        }
    }

    // -------------------
    // ConnectAd Loading
    // -------------------
    public void callApi(int incrementer) {
        String baseUrl = "";
        String url = "";
        if(ConnectAd.connectedAPIIntersistial.get(incrementer) != null ) {
            String fullUrl = ConnectAd.connectedAPIIntersistial.get(incrementer);
            try {
                URL apiFullURL = new URL(fullUrl);
                String path = apiFullURL.getFile().substring(0, apiFullURL.getFile().lastIndexOf('/'));
                baseUrl = apiFullURL.getProtocol() + "://" + apiFullURL.getHost() + path + "/";
                url = fullUrl.replace(baseUrl, "");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            try {
                Api.getClient(baseUrl).getAdResponse(url).enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {


                        try {
                            if (response.isSuccessful()) {
                                if (response.body().getComponents() != null) {
                                    if (response.body().getComponents().getHtml() != null) {
                                        Intent intent = new Intent(mContext, ConnectAdWebViewActivity.class);
                                        String htmlText = response.body().getComponents().getHtml();
                                        htmlText = htmlText.replaceAll("(?<=[\"'(=])//", "https://");
                                        // The HTML travels to the activity inside a Serializable
                                        // wrapper under the extra key "interface".
                                        intent.putExtra("interface", new ConnectAdInterfaceWrapper(htmlText));
                                        mContext.startActivity(intent);
                                        // Done is reported as soon as the activity has been
                                        // started; close and click events for this ad come later
                                        // through connectAdOnWebViewListener.
                                        onDone(3);
                                    } else {
                                        failAndLoadAd("ConnectAdInterstitial type: ConnectAd , reason= API response is empty.");
                                    }
                                } else {
                                    failAndLoadAd("ConnectAdInterstitial type: ConnectAd , reason= API response is empty.");
                                }
                            } else {
                                failAndLoadAd("ConnectAdInterstitial type: ConnectAd , reason= API response is empty.");
                            }
                        } catch (Exception e) {
                            // Any exception while reading the response body, such as a null body,
                            // is reported with the default message.
                            failAndLoadAd(null);
                        }

                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        failAndLoadAd(null);
                    }
                });
            } catch (Exception e) {
                failAndLoadAd(null);
            }
        } else {
            failAndLoadAd("ConnectAdInterstitial type: ConnectAd , reason= Ad is not added.Please check dashboard.");
        }
    }

    /**
     * Shared failure path for the ConnectAd API: a null message is replaced by a default text,
     * then the failure is logged and reported as provider 3 before the queue advances.
     */
    private void failAndLoadAd(String message) {
        if(message == null) {
            message = "ConnectedInterstitial type: ConnectAd reason= Failed to load ConnectedInterstitial API.";
        }
        Log.e("Failure",message);
        onFail(3, message);
        loadAd();
    }

}
