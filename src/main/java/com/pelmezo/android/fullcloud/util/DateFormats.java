/*
 * Formats a sent date relative to the current clock at day granularity using Android's DateUtils.
 * The output reads like "yesterday" or "3 days ago" rather than a count of hours.
 */
package com.pelmezo.android.fullcloud.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormats {

    static SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");

    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    static SimpleDateFormat longDateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    static Date now = new Date();

    public static String getRelativeTime(Date sentDate) {
        return DateUtils.getRelativeTimeSpanString(sentDate.getTime(),
                System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS).toString();

    }
}
