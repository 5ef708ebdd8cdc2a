/*
 * Decides from collected device signals whether to treat the device as a TV, checking them in a
 * fixed order of precedence.
 */
package ru.zalrimex.market;

import java.util.Locale;
import java.util.regex.Pattern;

final class DevicePolicy {
    static final class Signals {
        boolean officialTv, otherFormFactor, dpad, touch, telephony;
        boolean accelerometer, gps, hdmiDisplay;
        String build = "";
    }

    /**
     * Matches TV-like tokens only when no letter or digit sits next to them, plus "tv box" and
     * "set top" with optional space, underscore or hyphen.
     */
    private static final Pattern TV_BUILD = Pattern.compile(
            "(?:^|[^a-z0-9])(?:tv|tvbox|androidtv|atv|stb|settop|leanback)"
            + "(?:$|[^a-z0-9])|tv[ _-]*box|set[ _-]*top");

    static boolean isTv(Signals signals) {
        // Another form factor overrides everything, an official TV signal comes next, and
        // telephony rules out the heuristics below.
        if (signals.otherFormFactor) return false;
        if (signals.officialTv) return true;
        if (signals.telephony) return false;
        boolean buildIdentifiesTv = TV_BUILD.matcher(
                signals.build.toLowerCase(Locale.ROOT)).find();
        // With no touchscreen, a D-pad or a TV build name is enough.
        if (!signals.touch && (signals.dpad || buildIdentifiesTv)) return true;
        // Require a TV-specific build clue plus remote input or video-only hardware.
        return buildIdentifiesTv
                && !signals.accelerometer && !signals.gps
                && (signals.dpad || signals.hdmiDisplay);
    }
}
