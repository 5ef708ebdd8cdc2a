/*
 * Gathers device signals from the UI mode, system features, configuration, input devices, build
 * names and presentation displays, and passes them to DevicePolicy.isTv. The signals are collected
 * again on every call; nothing is cached.
 */
package ru.zalrimex.market;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;

final class DeviceProfile {
    static boolean isTv(Context context) {
        PackageManager pm = context.getPackageManager();
        Configuration cfg = context.getResources().getConfiguration();
        DevicePolicy.Signals signals = new DevicePolicy.Signals();
        // The mask keeps only the UI mode type bits and drops the night-mode bits.
        int mode = cfg.uiMode & Configuration.UI_MODE_TYPE_MASK;
        UiModeManager uiModeManager = (UiModeManager)
                context.getSystemService(Context.UI_MODE_SERVICE);
        // Television mode reported by UiModeManager takes precedence over the configuration.
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            mode = Configuration.UI_MODE_TYPE_TELEVISION;
        // Any one of television mode or the leanback or television features counts as an official
        // TV.
        signals.officialTv = mode == Configuration.UI_MODE_TYPE_TELEVISION
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)
                || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        signals.otherFormFactor =
                mode == Configuration.UI_MODE_TYPE_CAR
                || mode == Configuration.UI_MODE_TYPE_WATCH
                || pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
                || pm.hasSystemFeature(PackageManager.FEATURE_PC)
                || pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
        // Either the touchscreen feature or a finger touchscreen in the configuration counts as
        // touch.
        signals.touch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                || cfg.touchscreen == Configuration.TOUCHSCREEN_FINGER;
        signals.telephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        signals.accelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        signals.gps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        signals.dpad = cfg.navigation == Configuration.NAVIGATION_DPAD;
        // A non-virtual input device that reports a D-pad source also sets the D-pad signal; the
        // loop stops at the first one found.
        for (int deviceId : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice device = android.view.InputDevice.getDevice(deviceId);
            if (device != null && !device.isVirtual()
                    && device.supportsSource(android.view.InputDevice.SOURCE_DPAD)) {
                signals.dpad = true;
                break;
            }
        }
        // Model, product and device names are joined with spaces for DevicePolicy's name pattern.
        signals.build = android.os.Build.MODEL + " "
                + android.os.Build.PRODUCT + " "
                + android.os.Build.DEVICE;
        DisplayManager displays = (DisplayManager)
                context.getSystemService(Context.DISPLAY_SERVICE);
        // True when at least one presentation-category display exists; it stays false if
        // DisplayManager is unavailable.
        if (displays != null) signals.hdmiDisplay = displays.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
        return DevicePolicy.isTv(signals);
    }
}
