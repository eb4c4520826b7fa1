package com.cydelor.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and parsing with SimpleDateFormat patterns, in the default time zone.
 */
public class DateUtils {

    /**
     * The calendar of the text, or null when it does not match the pattern.
     */
    public static Calendar parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "" for a null calendar.
     */
    public static String format(Calendar calendar, String pattern) {
        if (calendar == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    /**
     * time in milliseconds; "" for null.
     */
    public static String format(Long time, String pattern) {
        if (time == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    public static String formatNow(String pattern) {
        return format(System.currentTimeMillis(), pattern);
    }

    public static String formatCurrentDate(String pattern) {
        return formatNow(pattern);
    }
}
