package com.zalvadex.stresslocatorcommon.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current date and time in a form that can stand in a file name.
 */
public class CalendarTime {

    public static String getActualDate() {
        // Hyphens replace colons so the result is valid in file names; Locale.US keeps the digits
        // ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
    }
}
