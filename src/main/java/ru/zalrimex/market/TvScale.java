/*
 * Computes a lower screen density for landscape TV displays and wraps a Context in a configuration
 * using it, so layouts sized in dp fit a 1280x720 frame.
 */
package ru.zalrimex.market;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class TvScale {
    private TvScale() {}

    /**
     * On landscape TV screens, scales density toward a 1280x720 reference: never below 160 dpi
     * and never above the reported density.
     */
    static int density(boolean tv, int widthPx, int heightPx, int densityDpi) {
        // Portrait, non-TV or non-positive sizes and densities keep the reported density.
        if (!tv || widthPx < heightPx || widthPx <= 0 || heightPx <= 0 || densityDpi <= 0)
            return densityDpi;
        // Example: 1920x1080 at 320 dpi gives ratio 1.5 and desired 240, so 240; at 213 dpi it
        // stays 213; 1280x720 gives 160.
        double ratio = Math.min(widthPx / 1280.0, heightPx / 720.0);
        int desired = Math.max(160, (int) Math.floor(ratio * 160.0));
        return Math.min(densityDpi, desired);
    }

    static Context wrap(Context base) {
        DisplayMetrics metrics = base.getResources().getDisplayMetrics();
        Configuration source = base.getResources().getConfiguration();
        int desired = density(DeviceProfile.isTv(base.getApplicationContext()),
                metrics.widthPixels, metrics.heightPixels, source.densityDpi);
        // The original context is returned when the density does not change.
        if (desired == source.densityDpi) return base;
        Configuration next = new Configuration(source);
        next.densityDpi = desired;
        // Dp sizes are recomputed from pixels at the new density, so 1920 px at 240 dpi becomes
        // 1280 dp.
        next.screenWidthDp = Math.round(metrics.widthPixels * 160f / desired);
        next.screenHeightDp = Math.round(metrics.heightPixels * 160f / desired);
        next.smallestScreenWidthDp = Math.min(next.screenWidthDp, next.screenHeightDp);
        return base.createConfigurationContext(next);
    }
}
