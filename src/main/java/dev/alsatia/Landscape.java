package dev.alsatia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Orientation control.
 */
final class Landscape {
    private Landscape() {}

    /**
     * Keeps the activity in landscape.
     */
    static void lock(Activity activity) {
        // Already landscape: hold the current rotation; otherwise turn to
        // landscape following the sensor.
        int wanted = activity.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE
            ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        // The orientation is requested only when it differs, so calling this again while already
        // held leaves the current request untouched.
        if (activity.getRequestedOrientation() != wanted) {
            activity.setRequestedOrientation(wanted);
        }
    }
}
