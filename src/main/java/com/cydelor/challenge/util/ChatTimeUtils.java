/*
 * Static helpers for the chat screens: relative and absolute time labels built from localized
 * string resources, duration formatting, network-error toasts, debug logging of messages and
 * clipboard copying. The only shared state is recordedIds, which lives as long as the process and
 * is only ever added to. Relative timestamps are measured against the server clock from TimeUtils.
 */
package com.cydelor.challenge.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.cydelor.challenge.R;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DateUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChatTimeUtils {
    /**
     * Shared by every caller; addRecordedId keeps it free of duplicates and nothing here removes
     * entries.
     */
    private static List<String> recordedIds = new ArrayList<>();

    public static void addRecordedId(String id) {
        if (!recordedIds.contains(id)) {
            recordedIds.add(id);
        }
    }

    public static boolean containsRecordedId(String id) {
        // A null id is reported as absent without searching.
        return id != null && recordedIds.contains(id);
    }

    /**
     * second is a Unix time in seconds. Under 60 s of age gives "just now", and under 60 min gives
     * minutes ago (150 s gives 2). Past that the age is counted in whole hours. A timestamp ahead
     * of the server clock yields a negative interval and also reads "just now".
     */
    public static String formatRelativeTime(Context context, long second) {
        long time = TimeUtils.getServerTimeMillis();
        long msTime = second * 1000L;
        long interval = (time - msTime) / 1000L;
        if (interval < 60L) {
            return DisplayUtils.getString(context, R.string.string_just_now);
        }
        interval = interval / 60L;
        if (interval < 60L) {
            if ((int) interval == 1) {
                return String.format(DisplayUtils.getString(context, R.string.string_minute_ago), String.valueOf(interval));
            }
            return String.format(DisplayUtils.getString(context, R.string.string_minute_ago), String.valueOf(interval));
        }
        Calendar nowCalendar = Calendar.getInstance();
        Calendar lastDay = Calendar.getInstance();
        Calendar targetCalendar = Calendar.getInstance();
        targetCalendar.setTimeInMillis(msTime);
        // Yesterday is found by subtracting 24 hours from the server time, while nowCalendar is
        // read from the device clock.
        lastDay.setTimeInMillis(TimeUtils.getServerTimeMillis() - 24 * 60 * 60 * 1000L);
        //如果是两天内
        interval = interval / 60L;
        // Within 48 hours the day of month decides. The same day shows hours ago (3 h 10 min shows
        // 3), and the previous day shows yesterday with HH:mm. Anything else becomes a plain date.
        // Only DAY_OF_MONTH is compared, not month or year.
        if (interval < 48L) {
            if (targetCalendar.get(Calendar.DAY_OF_MONTH) == nowCalendar.get(Calendar.DAY_OF_MONTH)) {
                if ((int) interval == 1) {
                    return String.format(DisplayUtils.getString(context, R.string.string_hour_ago), String.valueOf(interval));
                }
                return String.format(DisplayUtils.getString(context, R.string.string_hour_ago), String.valueOf(interval));
            } else {
                if (targetCalendar.get(Calendar.DAY_OF_MONTH) == lastDay.get(Calendar.DAY_OF_MONTH)) {
                    return DisplayUtils.getString(context, R.string.string_yesterday) + " " + DateUtils.format(targetCalendar, "HH:mm");
                } else {
                    if (targetCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
                        return DateUtils.format(targetCalendar, "dd-MM HH:mm");
                    } else {
                        return DateUtils.format(targetCalendar, "yyyy-MM-dd HH:mm");
                    }
                }
            }
        } else {
            // Older timestamps drop the year when it matches the current one.
            if (targetCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
                return DateUtils.format(targetCalendar, "dd-MM HH:mm");
            } else {
                return DateUtils.format(targetCalendar, "yyyy-MM-dd HH:mm");
            }
        }
    }

    /**
     * Splits a count of seconds into zero-padded days, hours, minutes and seconds: 90061 becomes
     * ["01","01","01","01"]. Days are not capped, so 100 or more gives three digits.
     */
    public static String[] splitDuration(long duration) {
        long days, hours, mins, secs;
        secs = duration % 60L;
        duration /= 60L;
        mins = duration % 60L;
        duration /= 60L;
        hours = duration % 24L;
        days = duration / 24L;
        String[] arrString = new String[4];
        arrString[0] = padTwoDigits(days);
        arrString[1] = padTwoDigits(hours);
        arrString[2] = padTwoDigits(mins);
        arrString[3] = padTwoDigits(secs);
        return arrString;
    }

    private static String padTwoDigits(long num) {
        String result = "";
        // Zero and negative values both become "00"; values of 10 or more are left as they are, so
        // 123 stays "123".
        if (num <= 0) {
            result = "00";
        } else if (num < 10) {
            result = "0" + num;
        } else {
            result = "" + num;
        }
        return result;
    }

    /**
     * Renders a Unix time in seconds in GMT as hour:minutes day month,year(GMT). The hour is not
     * padded while minutes are. Calendar's zero-based month indexes EmojiUtils.getMonthNames(), so
     * index 0 must hold the first month.
     */
    public static String formatGmtTime(long second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(second * 1000);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        return hour + ":" + padTwoDigits(min) + " " + day + " " + EmojiUtils.getMonthNames().get(month) + "," + year + "(GMT)";
    }

    /**
     * Returns true when there is no context or no network, showing a retry toast only in the
     * second case. Returns false when a network is available.
     */
    public static boolean checkNetworkAndToast(Context context) {
        if (context == null) {
            return true;
        }
        boolean result = NetworkUtils.isNetworkAvailable(context);
        if (!result) {
            ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.toast_network_error_and_retry));
            return true;
        }
        return false;
    }

    public static void showNetworkError(Context context) {
        if (context == null) {
            return;
        }
        ToastUtils.showShort(context, DisplayUtils.getString(context, R.string.toast_network_error_and_retry));
    }

    /**
     * 获取当前系统日期，时区为GMT
     */
    public static String todayDateString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = "";
        if (calendar != null) {
            // Locale.US keeps the digits ASCII whatever the device language; the result is the
            // current GMT day as yyyyMMdd.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            sdf.setLenient(false);
            date = sdf.format(calendar.getTime());
        }
        return date;
    }

    /**
     * second is an elapsed duration, not a timestamp. Under 2 minutes it reads 1 minute; 3000 s
     * gives 50 minutes, 5000 s 1 hour, and 10000 s 2 hours through integer division. From 24 to 48
     * hours it gives a "1 day ago" label built from two strings. At 48 hours or more it returns an
     * empty string after logging.
     */
    public static String formatActiveTime(Context context, long second) {
        String activeTime = "";
        if (second < 120) {
            activeTime = String.format(DisplayUtils.getString(context, R.string.string_minute_ago), "1");
        } else if (second < 60 * 60) {
            activeTime = String.format(DisplayUtils.getString(context, R.string.string_minute_ago), second / 60 + "");
        } else if (second < 120 * 60) {
            activeTime = String.format(DisplayUtils.getString(context, R.string.string_hour_ago), 1 + "");
        } else if (second < 24 * 60 * 60) {
            activeTime = String.format(DisplayUtils.getString(context, R.string.string_hour_ago), second / (60 * 60) + "");
        } else if (second < 48 * 60 * 60) {
            activeTime = 1 + " " + DisplayUtils.getString(context, R.string.sc_text_day) + " " + DisplayUtils.getString(context, R.string.profile_activetime_ago);
        } else {
            LogUtils.log("UfotoDebug", "Active time up three day");
        }
        LogUtils.log("UfotoDebug", activeTime);
        return activeTime;
    }

    public static void logMessages(List<ChatMessageModel> messages) {
        // Logs nothing outside debug builds.
        if (!BuildUtils.isDebug()) {
            return;
        }
        if (CollectionUtils.isEmpty(messages)) {
            LogUtils.log("UfotoMessage", "empty");
            return;
        }
        for (ChatMessageModel message : messages) {
            LogUtils.log("UfotoMessage", message.toString());
        }
    }

    /**
     * Formats seconds as HH:MM:SS, e.g. 3725 gives "01:02:05". Hours are not wrapped, so 360000
     * gives "100:00:00".
     */
    public static String formatDuration(long duration) {
        if (duration < 0) {
            return "--:--:--";
        } else if (duration == 0) {
            return "00:00:00";
        }
        StringBuffer sb = new StringBuffer();
        long temp;
        temp = duration / 3600L;
        if (temp <= 0L) {
            sb.append("00:");
        } else if (temp < 10L) {
            sb.append("0").append(temp).append(":");
        } else {
            sb.append(temp).append(":");
        }
        temp = duration / 60L % 60L;
        if (temp <= 0L) {
            sb.append("00:");
        } else if (temp < 10L) {
            sb.append("0").append(temp).append(":");
        } else {
            sb.append(temp).append(":");
        }
        temp = duration % 60L;
        if (temp == 0L) {
            sb.append("00");
        } else if (temp < 10L) {
            sb.append("0").append(temp);
        } else {
            sb.append(temp);
        }
        return sb.toString();
    }

    public static void copyToClipboard(String label, String text, Context context) {
        // context must be non-null; the text replaces the current primary clip.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }
}
