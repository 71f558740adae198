package com.belriza.util;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Tells the screen's current orientation as an ActivityInfo orientation, so that it can be locked.
 */
public class OrientationUtils {
    private final WindowManager mWindowManager;

    public OrientationUtils(WindowManager windowManager) {
        mWindowManager = windowManager;
    }

    /**
     * Returns an ActivityInfo.SCREEN_ORIENTATION_* value for the current rotation. For a phone
     * turned to rotation 90 at 1920x1080, width is over height while rotated, so its natural
     * orientation is portrait and the result is LANDSCAPE. For a tablet at rotation 0 and
     * 1280x800, it is natural landscape, and the result is LANDSCAPE.
     */
    public int getScreenOrientation() {
        Display display = mWindowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // A square display counts as naturally portrait at 0 and 180, and as naturally landscape
        // at 90 and 270.
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // A device whose natural orientation is portrait is landscape when rotated, and the other
        // way round for a device whose natural orientation is landscape.
        boolean naturalPortrait = rotated ? dm.widthPixels > dm.heightPixels : dm.heightPixels >= dm.widthPixels;
        if (naturalPortrait) {
            switch (rotation) {
                case Surface.ROTATION_90: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        switch (rotation) {
            case Surface.ROTATION_90: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
