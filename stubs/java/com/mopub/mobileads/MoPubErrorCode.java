/*
 * Stand-in for the MoPub SDK (not served by any registry reached here): called members only. It
 * has no ad to serve: a load answers on the main looper with a no-fill failure.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    VIDEO_PLAYBACK_ERROR
}
