package com.talteria.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared display tables for reminders and the Play product to server membership mapping.
 */
public class Common {

    /** Weekday names, index 0 = Sunday, as reminders store them. */
    public static final String[] WEEKDAYS = { "Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday" };

    /** Ordinal suffix indexed by the day of the month itself (1-31); index 0 is unused. */
    public static final String[] DAY_NUMBER_SUFFIXES = { "",
            "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th",
            "st" };

    /** Text that follows "Every day " and the like for a free user's general reminder time. */
    public static final Map<String, String> REMINDER_GENERAL_TIME_DISPLAY;

    static {
        Map<String, String> times = new HashMap<String, String>();
        times.put("morning", "in the morning");
        times.put("noon", "at noon");
        times.put("evening", "in the evening");
        REMINDER_GENERAL_TIME_DISPLAY = Collections.unmodifiableMap(times);
    }

    /**
     * Play product id to the server's membership package name. No mapping is known, so callers
     * send the product id itself.
     */
    public static final Map<String, String> MEMBERSHIP_PACKAGE_NAMES =
            Collections.unmodifiableMap(new HashMap<String, String>());
}
