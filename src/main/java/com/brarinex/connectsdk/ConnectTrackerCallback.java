package com.brarinex.connectsdk;

/**
 * Interface definition for a callback to be invoked when a ConnectTrackerEvent is tracked
 * also for knowing if the tracking request was success or fail.
 */
public interface ConnectTrackerCallback {

    /**
     * Called when a tracking event will be dispatched it means that all the parameters that you will receive here will
     * be modifiable, you can change for instance the advertising id or any other parametner.
     *
     * @param trackerEvent - ConnectTrackerEvent
     */
    public void onWillTrackEvent(ConnectTrackerEvent trackerEvent);

    /**
     * Called after a tracking event is dispatched and was success.
     *
     * @param trackerEvent - ConnectTrackerEvent
     */
    public void onEventTracked(ConnectTrackerEvent trackerEvent);

    /**
     * Called after a tracking event is dispatched and was fail.
     *
     * @param trackerEvent - ConnectTrackerEvent
     */
    public void onEventTrackFailed(ConnectTrackerEvent trackerEvent);
}
