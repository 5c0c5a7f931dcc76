/*
 * Shows one banner at a time inside a vertical LinearLayout, trying Google (type 1), MoPub (type
 * 2) and a WebView filled from an HTML ad API (type 3) in an order copied from
 * ConnectAd.BANNER_ORDER_IDS. setAdUnitId resolves the caller's ids, builds the order list, sizes
 * a circular-queue cursor over it and calls showAd, which takes the type at the front and starts
 * that network's load. Each failure callback reports through onFail and calls showAd again, so
 * attempts run in turn until one loads or the queue is empty; an empty queue or a refusal from
 * ConnectAd.IsShowAd ends with onDone(-1). Events go to an optional OnConnectAdBannerListener,
 * taken from the Context or set later.
 */
package com.brarinex.connectadsdk;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brarinex.connectadsdk.apicall.Api;
import com.brarinex.connectadsdk.models.AdUnitList;
import com.brarinex.connectadsdk.models.ApiResponse;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The ConnectAdBanner class is a view that displays a banner ad in an Activity.
 * <p/>
 * Warning: Load ad orders are not reshuffled and restarted every time the
 * banner ad is loaded or reloaded. It works like a circular queue and is started from
 * beginning only if the ad unit ids are set again.
 */
public class ConnectAdBanner extends LinearLayout
{
    /**
     * The caller's map from network type to connected ad unit id, kept from the last public
     * setAdUnitId call. onFail uses its size to decide when every source has failed, and
     * failIncorrectId uses its keys to skip networks the caller never configured.
     */
    private Map<Integer, String> adUnitIds;
    /**
     * Failures counted since creation or the last destroy; setAdUnitId does not reset it, so the
     * no-ad threshold in onFail counts across reloads.
     */
    private int adFailures;


    /**
     * Callbacks receive the ad type: 1 for Google, 2 for MoPub, 3 for the API WebView, and
     * onBannerDone also gets -1 when no attempt is left or ConnectAd.IsShowAd refuses.
     */
    public interface OnConnectAdBannerListener
    {
        void onBannerDone(int adType);

        void onBannerFailed(int adType, String error);

        /**
         * Expanded and collapsed are raised only by the MoPub listener, with type 2.
         */
        void onBannerExpanded(int adType);

        void onBannerCollapsed(int adType);

        /**
         * Raised by the Google click and open callbacks with 1, the MoPub click callback with 2,
         * and a tap on the API WebView with 3.
         */
        void onBannerClicked(int adType);

        /**
         * Indicates that all attempts are made and failed for all ad types.
         */
        void onBannerNoAdAvailable();

    }

    /**
     * Values for mAdSize; getGoogleAdSize maps them to Google AdSize constants and onSizeChanged
     * checks the width each one needs.
     */
    public static final int AD_SIZE_AUTO = 0;
    public static final int AD_SIZE_SMALL = 1;
    public static final int AD_SIZE_LARGE = 2;
    public static final int AD_SIZE_RECTANGLE = 3;

    /**
     * Keep track if ad layout is loaded. Currently, responsible for showing error about
     * ad dimension.
     */
    private boolean mIsLoadedLayout = false;

    /**
     * Default ad size.
     */
    private int mAdSize;

    /**
     * Current ad order, taken from the front of the request queue.
     */
    private int mAdOrder = 0;

    /**
     * A reference to ConnectAd.BANNER_ORDER_IDS, copied entry by entry into adOrderIdUpdated
     * whenever the ids are set.
     */
    private int[] adOrderId;
    /**
     * The list the queue cursor walks: front indexes it, count is how many slots remain and
     * capacity is its length, so front wraps modulo the list size.
     */
    private ArrayList<Integer> adOrderIdUpdated;
    private int capacity = 3;
    /**
     * admobIncrementer and mopubIncrementer index mGoogleID and mMoPubID and rise by one on every
     * attempt at that network.
     */
    private int front = 0, rear = -1, count = 3, admobIncrementer = 0, mopubIncrementer = 0;
    /**
     * Resolved ids, each found by looking up the caller's id in ConnectAd.adUnitsIds.
     */
    private List<String> mGoogleID;
    private List<String> mMoPubID;
    private Context mContext;
    /**
     * Consumes the front slot by advancing front with wraparound and lowering count. It does not
     * check for emptiness, so callers test isEmpty first as showAd does. Example with three slots:
     * front 2 becomes 0 and count 1 becomes 0.
     */
    public void dequeue()
    {
        front = (front + 1) % capacity;
        count--;
    }
    public Boolean isEmpty()
    {
        return size() == 0;
    }
    public int size()
    {
        return count;
    }

    /**
     * Ad layout.
     */
    private AdView mGoogleAdView;
    /**
     * At most one of these views is a child at a time, since each show method calls clearAdViews
     * before adding its own.
     */
    private MoPubView mMoPubView;
    private WebView webView;
    /**
     * Reference to the listener for Ad events.
     */
    private OnConnectAdBannerListener mListener;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // Check the drawing width within the device density; if there wouldn't be 320dp
            // (300dp for the rectangle) we indicate that there is a problem with the width.

            // Only checked on the first layout with a positive width
            if (!mIsLoadedLayout && w > 0) {
                mIsLoadedLayout = true;
                // Width in dp is pixels divided by density. Example: 600 px at density 2.0 gives
                // 300dp, which passes for AD_SIZE_RECTANGLE but logs the warning for the other
                // sizes.
                float drawWidthDPI = w / getContext().getResources().getDisplayMetrics().density;

                if (mAdSize == AD_SIZE_RECTANGLE && drawWidthDPI < 300.0 ||
                        mAdSize != AD_SIZE_RECTANGLE && drawWidthDPI < 320.0) {

                    final String MESSAGE = "There is a problem with the width for displaying the ad!\n"
                            + "   - AD_SIZE_AUTO      : Min 320dp\n"
                            + "   - AD_SIZE_SMALL     : Min 320dp\n"
                            + "   - AD_SIZE_LARGE     : Min 320dp\n"
                            + "   - AD_SIZE_RECTANGLE : Min 300dp\n"
                            + "   - Current DP        : " + drawWidthDPI + "dp)";

                    // Developers will see this error message in the LogCat
                    Log.w("ConnectAd", MESSAGE);
                }
            }

        } catch (Exception ex) {
            // Clearing the flag lets a later size change run the check again after an exception.
            mIsLoadedLayout = false;
        }
    }

    /**
     * Used by createAndShowAd. mAdSize keeps its default 0, which equals AD_SIZE_AUTO; a Context
     * that implements the listener becomes the listener, and nothing loads until setAdUnitId.
     */
    public ConnectAdBanner(Context context) {
        super(context);
        setOrientation(VERTICAL);
        if (context instanceof OnConnectAdBannerListener) {
            mListener = (OnConnectAdBannerListener) context;
        }
        adOrderId = ConnectAd.BANNER_ORDER_IDS;
        mContext = context;
    }

    /**
     * Inflation constructor; attrs only reach LinearLayout, and the size is set to AD_SIZE_AUTO
     * explicitly.
     */
    public ConnectAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (context instanceof OnConnectAdBannerListener) {
            mListener = (OnConnectAdBannerListener) context;
        }
        mAdSize = AD_SIZE_AUTO;
        adOrderId = ConnectAd.BANNER_ORDER_IDS;
        mContext = context;

    }

    /**
     * Reads the type at front, consumes that slot and starts the matching load. Failure paths call
     * back into this method, so the queue drives the fallback chain. A type other than 1, 2 or 3
     * consumes its slot and starts nothing. Example: with order 2,1,3 the first call loads MoPub
     * and leaves front at 1 and count at 2; a MoPub failure then reads 1 and tries Google.
     */
    private void showAd() {
            if(!isEmpty())
            {
            mAdOrder=adOrderIdUpdated.get(front);
            dequeue();
            if(ConnectAd.IsShowAd(this)) {
                switch (mAdOrder) {
                    case 1:
                        showGoogle(admobIncrementer);
                        break;
                    case 2:
                        showMoPub(mopubIncrementer);
                        break;
                    case 3:
                        showApiAd();
                        break;
                }
            }else onDone(-1);}
            else
                onDone(-1);


    }
    /**
     * Starts the given type directly without reading or consuming the queue, so a later fallback
     * through showAd still begins at front.
     */
    private void showAd(int position) {

            if(ConnectAd.IsShowAd(this)) {
                switch (position) {
                    case 1:
                        showGoogle(admobIncrementer);
                        break;
                    case 2:
                        showMoPub(mopubIncrementer);
                        break;
                    case 3:
                        showApiAd();
                        break;
                }
            }else onDone(-1);




    }
    /**
     * Attaches the banner at the given gravity with no extra listener; a listener still comes from
     * the Activity if it implements the interface.
     */
    public static ConnectAdBanner createAndShowAd(Activity activity, AdUnitList adUnitList, int gravity) {
        return createAndShowAd(activity, adUnitList, gravity, null);
    }

    /**
     * A non-null listener replaces one taken from the Activity. setAdUnitId starts the first load
     * before the banner is added to the content view, using layout params from ConnectAdHelper.
     */
    public static ConnectAdBanner createAndShowAd(Activity activity, AdUnitList adUnitList, int gravity,
                                                  OnConnectAdBannerListener listener) {
        ConnectAdBanner ad = new ConnectAdBanner(activity);
        if (listener != null) {
            ad.setOnConnectAdBannerListener(listener);
        }
        ad.setAdUnitId(adUnitList);
        activity.addContentView(ad, ConnectAdHelper.getLayoutParams(gravity, activity));
        return ad;
    }

    /**
     * Rebuilds the order list and id lists from the caller's map, resets the cursor and
     * incrementers, then starts the first attempt with showAd. Only keys 1 and 2 are resolved;
     * other keys are ignored here, so the API ad needs no entry. Calling it again restarts the
     * order from its first slot with fresh lists.
     */
    public void setAdUnitId(AdUnitList adUnitList) {

        Map<Integer, String> adUnits = adUnitList.getAdUnits();
        adOrderIdUpdated = new ArrayList<Integer>();
        adUnitIds=adUnitList.getAdUnits();

        adOrderId = ConnectAd.BANNER_ORDER_IDS;

        for (int i =0;i<adOrderId.length;i++) {
            adOrderIdUpdated.add(adOrderId[i]);
        }

        front = 0;
        rear = -1;
        count = 3;
        mGoogleID = new ArrayList<>();
        mMoPubID = new ArrayList<>();
        admobIncrementer = 0;
        mopubIncrementer = 0;
        // An id with no entry in ConnectAd.adUnitsIds is logged and left out, so that network's
        // slots later go through failIncorrectId.
        for (int k : adUnits.keySet() ) {
            switch (k) {
                case 1:
                    try {
                        if(ConnectAd.adUnitsIds.get(adUnits.get(k))!=null)
                        {
                            mGoogleID.add(ConnectAd.adUnitsIds.get(adUnits.get(k)));
                            if(mGoogleID.size()>1)
                            {
                                int loc = adOrderIdUpdated.lastIndexOf(1);
                                adOrderIdUpdated.add(loc+1,1);
                            }
                        }else{
                            Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                        }
                    }catch (NullPointerException e){
                        Log.e("ConnectAd", "ConnectAdBanner : "+"reason: The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
                case 2:
                    try {
                        if(ConnectAd.adUnitsIds.get(adUnits.get(k))!=null)
                        {
                            mMoPubID.add(ConnectAd.adUnitsIds.get(adUnits.get(k)));
                            if(mMoPubID.size()>1)
                            {
                                int loc = adOrderIdUpdated.lastIndexOf(2);
                                adOrderIdUpdated.add(loc+1,2);
                            }

                        }else{
                            Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                        }
                    }catch (NullPointerException e){
                        Log.e("ConnectAd", "ConnectAdBanner : "+"reason: The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
            }
        }
        // capacity and count both take the final list length, so each slot is tried once; three
        // entries give three attempts before onDone(-1).
        capacity=adOrderIdUpdated.size();
        count=adOrderIdUpdated.size();
        showAd();
    }
    /**
     * Same rebuild as the public overload, but starts with type c through showAd(c) instead of the
     * queue front, and leaves adUnitIds as it was.
     */
    private void setAdUnitId(AdUnitList adUnitList, int c) {

        Map<Integer, String> adUnits = adUnitList.getAdUnits();
        adOrderIdUpdated = new ArrayList<Integer>();
        mGoogleID = new ArrayList<>();
        mMoPubID = new ArrayList<>();

        adOrderId = ConnectAd.BANNER_ORDER_IDS;
        admobIncrementer = 0;
        mopubIncrementer = 0;
        for (int i =0;i<adOrderId.length;i++) {
            adOrderIdUpdated.add(adOrderId[i]);
        }

        front = 0;
        rear = -1;
        count = 3;
        for (int k : adUnits.keySet() ) {


            switch (k) {
                case 1:
                    try {
                        if(ConnectAd.adUnitsIds.get(adUnits.get(k))!=null)
                        {
                            mGoogleID.add(ConnectAd.adUnitsIds.get(adUnits.get(k)));
                            if(mGoogleID.size()>1)
                            {
                                int loc = adOrderIdUpdated.lastIndexOf(1);
                                adOrderIdUpdated.add(loc+1,1);
                            }
                        }else{
                            Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                        }
                    }catch (NullPointerException e){
                        Log.e("connectedAdUnitIdError", "The connectedAdUnitId"+k+"you have provided is invalid.");
                    }
                    break;
                case 2:
                    try {
                        if(ConnectAd.adUnitsIds.get(adUnits.get(k))!=null) {
                            mMoPubID.add(ConnectAd.adUnitsIds.get(adUnits.get(k)));
                            if(mMoPubID.size()>1)
                            {
                                int loc = adOrderIdUpdated.lastIndexOf(2);
                                adOrderIdUpdated.add(loc+1,2);
                            }

                        }else{
                            Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                        }
                    }catch (NullPointerException e){
                        Log.e("connectedAdUnitIdError", "The connectedAdUnitId you have provided is invalid.");
                    }
                    break;
            }
        }
        capacity=adOrderIdUpdated.size();
        count=adOrderIdUpdated.size();
        showAd(c);
    }
    /**
     * Resets the order and empties both id lists without resolving any ids, then starts type c; a
     * Google or MoPub start then goes straight to failIncorrectId and on through the queue.
     */
    private void setAdUnitId(int c) {
        adOrderIdUpdated = new ArrayList<Integer>();
        mGoogleID = new ArrayList<>();
        mMoPubID = new ArrayList<>();

        adOrderId = ConnectAd.BANNER_ORDER_IDS;
        admobIncrementer = 0;
        mopubIncrementer = 0;
        for (int i =0;i<adOrderId.length;i++) {
            adOrderIdUpdated.add(adOrderId[i]);
        }

        front = 0;
        rear = -1;
        count = 3;
        capacity=adOrderIdUpdated.size();
        count=adOrderIdUpdated.size();
        showAd(c);
    }

    /**
     * Sets the Listener as a OnConnectAdBannerListener.
     *
     * @param listener OnConnectAdBannerListener
     */
    public void setOnConnectAdBannerListener(OnConnectAdBannerListener listener) {
        mListener = listener;
    }

    /**
     * Passes the type to onBannerDone; -1 marks that nothing was shown.
     */
    private void onDone(int source) {
        if (mListener != null) {
            mListener.onBannerDone(source);
        }

    }

    /**
     * Notifies onBannerFailed, then counts the failure; when the count equals the number of
     * configured ids plus one, onBannerNoAdAvailable fires. Example: keys 1 and 2 give a threshold
     * of 3, so the third failure fires it and a fourth does not, because the test is equality.
     */
    private void onFail(int source, String error) {

        if (mListener != null) {
            mListener.onBannerFailed(source, error);
        }
        adFailures++;

        if (adUnitIds != null && ((adUnitIds.size() + 1) == adFailures) && mListener != null) {
            mListener.onBannerNoAdAvailable();
        }
    }

    /**
     * Cleans up the ConnectAdBanner.
     */
    public void destroy() {
        // The queue cursor is left as is; loading again goes through setAdUnitId, which rebuilds
        // it.
        mListener = null;
        adFailures = 0;
        clearAdViews();
    }

    /**
     * Removes and destroys each ad view that exists and nulls its field, so the next show method
     * starts with no ad child.
     */
    private void clearAdViews() {
        if (mGoogleAdView != null) {
            this.removeView(mGoogleAdView);
            mGoogleAdView.destroy();
            mGoogleAdView = null;
        }
        if (mMoPubView != null) {
            this.removeView(mMoPubView);
            mMoPubView.destroy();
            mMoPubView = null;
        }
        if (webView != null) {
            this.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Resets the ad orders to the original Ad orders and restarts the request queue
     * from its beginning.
     */
    public void resetOrder() {
        // Moves the cursor back to slot 0 and the incrementers to 0, with count set to 3, without
        // rebuilding adOrderIdUpdated or starting a load.
        adOrderId = ConnectAd.BANNER_ORDER_IDS;
        front = 0;
        rear = -1;
        count = 3;
        admobIncrementer = 0;
        mopubIncrementer = 0;
    }


    /**
     * Loads a Google banner with the id at index i, the value of admobIncrementer before this call
     * raises it, so successive Google attempts step through mGoogleID. With no ids the slot is
     * reported through failIncorrectId and showAd moves on; otherwise the result arrives in
     * mGoogleListener.
     */
    private void showGoogle(int i) {
        admobIncrementer++;
        if (mGoogleID.size()>0 && mGoogleID.get(i) != null) {
            clearAdViews();
            mGoogleAdView = new AdView(getContext());
            addView(mGoogleAdView);

            // Size and unit id are set before loadAd, since the Google AdView needs both before it
            // can request.
            mGoogleAdView.setAdSize(getGoogleAdSize());
            mGoogleAdView.setAdUnitId(mGoogleID.get(i));
            mGoogleAdView.setAdListener(mGoogleListener);
            mGoogleAdView.loadAd(ConnectAd.getGoogleAdRequest());
        } else {
            failIncorrectId(1);
            showAd();
        }
    }

    /**
     * Same pattern as showGoogle for MoPub: mopubIncrementer picks the id, mMoPubListener receives
     * the result, and a missing id falls through to the next slot.
     */
    private void showMoPub(int i) {
        mopubIncrementer++;
        if (mMoPubID.size()>0 && mMoPubID.get(i) != null) {
            clearAdViews();
            mMoPubView = new MoPubView(getContext());
            addView(mMoPubView);
            mMoPubView.setAdUnitId(mMoPubID.get(i));
            mMoPubView.setBannerAdListener(mMoPubListener);
            mMoPubView.loadAd();
        } else {
            failIncorrectId(2);
            showAd();
        }
    }

    /**
     * Reports a missing id only when no map was set or the caller's map contains this network's
     * key. Example: a map with only key 2 lets a Google slot pass without counting a failure.
     */
    private void failIncorrectId(int id) {
        if(adUnitIds == null || adUnitIds.containsKey(id)) {
            onFail(id, mContext.getString(R.string.incorrect_ad_unit_id_message));
        }
    }

    /**
     * Replaces any ad view with a fresh WebView, adds a touch listener that reports taps as
     * clicks, and requests the HTML for entry 0 of ConnectAd.connectedAPIBanner.
     */
    private void showApiAd() {

        clearAdViews();
          webView = new WebView(getContext());
        addView(webView);
        // DOWN after a release marks a touch, MOVE after a touch marks a drag, and UP reports a
        // click unless a drag preceded it, so scrolling the page is not counted. Any other action,
        // or DOWN without a prior release, marks the state undefined; an UP from there still
        // counts as a click.
        webView.setOnTouchListener(
                new OnTouchListener(){
                    public static final int FINGER_RELEASED = 0;
                    public static final int FINGER_TOUCHED = 1;
                    public static final int FINGER_DRAGGING = 2;
                    public static final int FINGER_UNDEFINED = 3;

                    private int fingerState = FINGER_RELEASED;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                if( fingerState == FINGER_RELEASED) fingerState = FINGER_TOUCHED;
                                else fingerState = FINGER_UNDEFINED;
                                break;

                            case MotionEvent.ACTION_UP:

                                if( fingerState != FINGER_DRAGGING )
                                {
                                    fingerState = FINGER_RELEASED;
                                    if (mListener != null) {
                                        mListener.onBannerClicked(3);
                                    }
                                }
                                else if (fingerState == FINGER_DRAGGING) fingerState = FINGER_RELEASED;
                                else fingerState = FINGER_UNDEFINED;
                                break;

                            case MotionEvent.ACTION_MOVE:
                                if (fingerState == FINGER_TOUCHED || fingerState == FINGER_DRAGGING)  fingerState = FINGER_DRAGGING;
                                else fingerState = FINGER_UNDEFINED;
                                break;

                            default:
                                fingerState = FINGER_UNDEFINED;

                        }
                        // Returning false leaves the event unconsumed, so the WebView still
                        // receives it.
                        return false;
                    }
                });

        connectedAdApiCall(0);
    }

    private AdSize getGoogleAdSize() {

        // AD_SIZE_AUTO and any unknown value fall back to SMART_BANNER.
        switch (mAdSize) {
            case AD_SIZE_LARGE:
                return AdSize.LARGE_BANNER;
            case AD_SIZE_SMALL:
                return AdSize.BANNER;
            case AD_SIZE_RECTANGLE:
                return AdSize.MEDIUM_RECTANGLE;
            case AD_SIZE_AUTO:
            default:
                return AdSize.SMART_BANNER;
        }
    }

    /**
     * Listener for the Google banner.
     */
    private AdListener mGoogleListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (mListener != null) {
                mListener.onBannerDone(1);
            }

        }

        // A failure is reported, the view removed and destroyed, and showAd tries the next queued
        // network, ending in onDone(-1) when none remains.
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            Log.e("Failure", "ConnectAdBanner : type = AdMob, error code = " + errorCode);
            onFail(1,
                    "ConnectAdBanner : type = Google, error code = " + errorCode);

            // If failed remove the views
            if (mGoogleAdView != null) {
                removeView(mGoogleAdView);
                mGoogleAdView.destroy();
                mGoogleAdView = null;
            }
            showAd();
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (mListener != null) {
                mListener.onBannerClicked(1);
            }
        }

        // Opening the ad is also reported as a click of type 1.
        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mListener != null) {
                mListener.onBannerClicked(1);
            }
        }

    };

    /**
     * Listener for the MoPub banner.
     */
    private MoPubView.BannerAdListener mMoPubListener = new MoPubView.BannerAdListener() {

        @Override
        public void onBannerLoaded(MoPubView banner) {
            if (mListener != null) {
                mListener.onBannerDone(2);
            }

        }

        // Same fallback as the Google failure: report, drop the view, then try the next slot.
        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            Log.e("Failure", "Failure : type = MoPub, error code = " + errorCode);
            onFail(2,
                    "ConnectAdBanner : type = MoPub, error code = " + errorCode.toString());

            // If failed remove the views
            if (mMoPubView != null) {
                removeView(mMoPubView);
                mMoPubView.destroy();
                mMoPubView = null;
            }
            showAd();
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            if (mListener != null) {
                mListener.onBannerClicked(2);
            }
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            if (mListener != null) {
                mListener.onBannerExpanded(2);
            }
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            if (mListener != null) {
                mListener.onBannerCollapsed(2);
            }
        }
    };

    /**
     * Fetches HTML for the API ad at index id and shows it in webView. A missing entry, an
     * exception while building or enqueueing the call, a failed request or an unusable body each
     * end in onFail(3) and showAd, moving on to the next network.
     */
    public void connectedAdApiCall(int id) {
        String tailApi = "";
        String baseUrl = "";
        if (ConnectAd.connectedAPIBanner.get(id)!=null) {
            String sUrl = ConnectAd.connectedAPIBanner.get(id);
            Log.v("ConnectAd","bannerUrl :"+sUrl);
            try {
                // Split the ad url into the base url and the remaining path for the API client
                URL url = new URL(sUrl);
                String path = url.getFile().substring(0, url.getFile().lastIndexOf('/'));
                baseUrl      =   url.getProtocol() + "://" + url.getHost() + path + "/";
                tailApi =  sUrl.replace(baseUrl, "");

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
       try {
            Api.getClient(baseUrl).getAdResponse(tailApi).enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, final Response<ApiResponse> response) {

                    try {
                        webView.setWebChromeClient(new WebChromeClient());
                        webView.getSettings().setJavaScriptEnabled(true);
                        // Success needs a 2xx response with components and HTML. The single &
                        // evaluates both sides, so null components, like a null body, throw and
                        // end in the catch, which reports the generic API failure.
                        boolean apiResult = response.isSuccessful() &&
                                (response.body().getComponents() != null & response.body().getComponents().getHtml() != null);
                        if (apiResult) {
                            // Adds a scheme to protocol-relative references (a '//' that opens a
                            // quoted or url() value), since loadData gives the page no base URL to
                            // resolve them against. Absolute URLs keep their own scheme.
                            String patched = response.body().getComponents().getHtml().replaceAll("(?<=[\"'(=])//", "https://");

                            webView.loadData(patched, "text/html", "UTF-8");
                            // Done is reported once the HTML is handed to loadData, not when the
                            // page finishes rendering.
                            onDone(3);
                        } else {
                            failAndLoadAd("ConnectAdBanner type: ConnectAd , reason= " + "API response is empty.");

                        }
                    } catch (Exception e) {
                        failAndLoadAd(null);
                    }
                }
                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    Log.e("Failure", "ConnectAdBanner type: ConnectAd , reason= " + "Failed to load ConnectBannerAd API.");
                    onFail(3,"ConnectAdBanner type: ConnectAd , reason= "+ "Failed to load ConnectBannerAd API.");
                    showAd();
                }

            });
                }catch (Exception e ){failAndLoadAd(null);}


        }else{
            failAndLoadAd("ConnectAdBanner type: ConnectAd , reason= " +"Ad is not added.Please check dashboard.");
        }
    }

    /**
     * Shared failure path for the API ad: a null message gets the default text, then it is logged,
     * counted through onFail(3), and showAd tries the next slot.
     */
    private void failAndLoadAd(String msg){

        if(msg == null){
            msg = "ConnectAdBanner type: ConnectAd , reason= " + "Failed to load ConnectBannerAd API.";
        }
        Log.e("Failure", msg);
        onFail(3, msg);
        showAd();

    }

}
