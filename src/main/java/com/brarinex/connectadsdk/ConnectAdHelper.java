package com.brarinex.connectadsdk;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class ConnectAdHelper {

    public static final int POSITION_CUSTOM = -1;
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;
    public static final int POSITION_TOP_LEFT = 2;
    public static final int POSITION_TOP_RIGHT = 3;
    public static final int POSITION_BOTTOM_LEFT = 4;
    public static final int POSITION_BOTTOM_RIGHT = 5;
    public static final int POSITION_CENTER = 6;

    /**
     * Builds the FrameLayout parameters used to position an ad within the parent activity,
     * keeping it clear of any display cutout.
     *
     * @param positionCode The predetermined ad position code.
     * @param activity     The activity hosting the ad.
     * @return Layout parameters with the gravity and margins for the ad.
     */
    public static FrameLayout.LayoutParams getLayoutParams(int positionCode, Activity activity) {
        // Wrapped width and height, so the gravity below decides both the vertical band and the
        // horizontal alignment.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = getLayoutGravityForPositionCode(positionCode);

        Insets safeInsets = getSafeInsets(activity);
        int leftInset = safeInsets.left;
        int topInset = safeInsets.top;
        int bottomInset = safeInsets.bottom;
        int rightInset = safeInsets.right;
        // Bottom and right margins apply to every position, so a cutout on those edges is always
        // cleared, even for top-anchored ads.
        layoutParams.bottomMargin = bottomInset;
        layoutParams.rightMargin = rightInset;
        if (positionCode == POSITION_CUSTOM) {
            // With 0 dp the computed offset is 0 px, so each margin becomes the larger of 0 and
            // the inset. For example, a left inset of 80 px gives leftMargin 80.
            int calculatedLeftOffset = (int) convertDpToPixel(0);
            int leftOffset = calculatedLeftOffset < leftInset ? leftInset : calculatedLeftOffset;
            int calculatedTopOffset = (int) convertDpToPixel(0);
            int topOffset = calculatedTopOffset < topInset ? topInset : calculatedTopOffset;
            layoutParams.leftMargin = leftOffset;
            layoutParams.topMargin = topOffset;
        } else {
            layoutParams.leftMargin = leftInset;
            // Only top-anchored positions take the top inset. Center and bottom positions leave
            // topMargin at 0.
            if (positionCode == POSITION_TOP || positionCode == POSITION_TOP_LEFT || positionCode == POSITION_TOP_RIGHT) {
                layoutParams.topMargin = topInset;
            }
        }

        return layoutParams;
    }

    /**
     * Converts the predetermined ad position code to a gravity for use within a FrameLayout.
     *
     * @param positionCode The desired location for the ad. Must be one of
     *                     POSITION_BOTTOM, POSITION_BOTTOM_LEFT, POSITION_BOTTOM_RIGHT,
     *                     POSITION_CENTER, POSITION_CUSTOM, POSITION_TOP, POSITION_TOP_LEFT,
     *                     or POSITION_TOP_RIGHT.
     * @return An integer representation of how the ad should be positioned relative to the
     * FrameLayout container.
     */
    public static int getLayoutGravityForPositionCode(int positionCode) {
        switch (positionCode) {
            case POSITION_BOTTOM:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case POSITION_BOTTOM_LEFT:
                return Gravity.BOTTOM | Gravity.LEFT;
            case POSITION_BOTTOM_RIGHT:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case POSITION_CENTER:
                return Gravity.CENTER;
            case POSITION_TOP_LEFT:
            // Custom shares the top-left gravity, so its margins act as offsets from the top-left
            // corner.
            case POSITION_CUSTOM:
                return Gravity.TOP | Gravity.LEFT;
            case POSITION_TOP_RIGHT:
                return Gravity.TOP | Gravity.RIGHT;
            case POSITION_TOP:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        // Any code outside -1..6 ends up here.
        throw new IllegalArgumentException("Attempted to position ad with invalid ad position.");
    }


    /**
     * This class represents the insets given by the cutout. If the device does not have a cutout,
     * then this class will contain zeroes in all its fields.
     */
    private static class Insets {
        int top;
        int bottom;
        int left;
        int right;

        Insets() {
            top = 0;
            bottom = 0;
            left = 0;
            right = 0;
        }
    }

    /**
     * This method will query the device for cutout information and return the safe insets
     * on each edge of the screen.
     *
     * @param activity The activity.
     * @return An object containing a cutout's insets.
     */
    private static Insets getSafeInsets(Activity activity) {
        Insets result = new Insets();

        // DisplayCutout exists only from API 28, so older devices get all-zero insets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return result;
        }

        Window window = activity.getWindow();

        if (window == null) {
            return result;
        }

        // Root insets are null until the decor view is attached, so calling this too early yields
        // zero insets.
        WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();

        if (windowInsets == null) {
            return result;
        }

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();

        if (displayCutout == null) {
            return result;
        }

        result.top = displayCutout.getSafeInsetTop();
        result.left = displayCutout.getSafeInsetLeft();
        result.bottom = displayCutout.getSafeInsetBottom();
        result.right = displayCutout.getSafeInsetRight();

        return result;
    }

    /**
     * Convert dp to pixel depending on the device's current display density.
     *
     * @param dp the convertible dp value
     * @return a pixel value, converted based on the display density.
     */
    public static float convertDpToPixel(float dp) {
        // System resources reflect the whole display, not the activity's configuration. At density
        // 2.0, 16 dp gives 32 px.
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * metrics.density;
    }
}
