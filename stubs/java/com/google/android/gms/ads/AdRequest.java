/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): called members
 * only. It has no ad to serve: a load answers on the main looper with a no-fill failure.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Answers a load on the main looper with a no-fill failure, unless the listener changed. */
    static void failToLoad(AdListener listener, java.util.function.Supplier<AdListener> current) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (listener != null && current.get() == listener) {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
