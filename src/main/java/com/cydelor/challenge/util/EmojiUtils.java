package com.cydelor.challenge.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.util.SparseArray;

import com.cydelor.challenge.R;
import com.cydelor.challenge.subscription.SubsDescription;
import com.cydelor.challenge.utils.NumberUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the chat, push and store screens: emoji from code points, number, size,
 * countdown and price formatting, lenient parsing, link and email checks, and the subscription
 * period texts of Play Billing SKUs.
 */
public class EmojiUtils {

    /**
     * ISO 8601 periods as Play Billing reports them, e.g. P1W, P6M, P1Y, P3D.
     */
    private static final Pattern PERIOD_PATTERN = Pattern.compile("P(\\d+)([DWMY])");

    /**
     * The text of one Unicode code point, e.g. 0x1F60D gives the heart-eyes emoji.
     */
    public static String fromCodePoint(int codePoint) {
        return new String(Character.toChars(codePoint));
    }

    public static String toEmoji(int codePoint) {
        return fromCodePoint(codePoint);
    }

    public static String getEmoji(int codePoint) {
        return fromCodePoint(codePoint);
    }

    public static String toEmojiString(int codePoint) {
        return fromCodePoint(codePoint);
    }

    public static int parseInt(String value) {
        return NumberUtils.parseInt(value);
    }

    public static long parseLong(String value) {
        return NumberUtils.parseLong(value);
    }

    /**
     * A message body holding a time in seconds, as the time rows of the chat lists store it.
     */
    public static long parseTime(String body) {
        return NumberUtils.parseLong(body);
    }

    /**
     * Only digits, at least one.
     */
    public static boolean isNumeric(String value) {
        return !TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value);
    }

    /**
     * A stable RecyclerView id for a uid: the number itself for numeric uids, otherwise the
     * uid's hash.
     */
    public static long toLongId(String uid) {
        if (isNumeric(uid)) {
            return NumberUtils.parseLong(uid);
        }
        return uid == null ? 0 : uid.hashCode();
    }

    /**
     * Abbreviated month names of the device language, keyed 0 (January) to 11 like
     * Calendar.MONTH.
     */
    public static SparseArray<String> getMonthNames() {
        String[] months = DateFormatSymbols.getInstance().getShortMonths();
        SparseArray<String> names = new SparseArray<>();
        for (int i = 0; i < 12; i++) {
            names.put(i, months[i]);
        }
        return names;
    }

    /**
     * The texts of the month wheel: the month names, keyed from 0.
     */
    public static SparseArray<String> getTextArray() {
        return getMonthNames();
    }

    /**
     * A count with grouping separators, e.g. 12345 gives "12,345".
     */
    public static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    public static String formatCoins(long value) {
        return formatNumber(value);
    }

    public static String formatGold(long value) {
        return formatNumber(value);
    }

    public static String formatValue(long value) {
        return formatNumber(value);
    }

    public static String formatGoldCount(long value) {
        return formatNumber(value);
    }

    public static String formatTime(long count) {
        return formatNumber(count);
    }

    /**
     * Seconds as "HH:mm:ss", the format of ChatTimeUtils.formatDuration: 3725 gives "01:02:05",
     * hours are not capped, and a negative value gives "--:--:--".
     */
    public static String formatCountdown(long seconds) {
        if (seconds < 0) {
            return "--:--:--";
        }
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatSeconds(long seconds) {
        return formatCountdown(seconds);
    }

    public static String formatDuration(long seconds) {
        return formatCountdown(seconds);
    }

    public static String recordEmojiUsage(long seconds) {
        return formatCountdown(seconds);
    }

    /**
     * A byte count in B, KB or MB with one decimal, e.g. 1536 gives "1.5KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
    }

    /**
     * True when the text holds a web address or a bare domain such as "example.com".
     */
    public static boolean containsDomain(String text) {
        return !TextUtils.isEmpty(text) && Patterns.WEB_URL.matcher(text).find();
    }

    /**
     * Chat text that passed the word filter is still hidden when it carries a link.
     */
    public static boolean shouldHideText(String text) {
        return containsDomain(text);
    }

    public static boolean containsLink(String text) {
        return containsDomain(text);
    }

    public static boolean hasLink(String text) {
        return containsDomain(text);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The first four hex digits of the MD5 of the file's bytes, or "" when it can't be read.
     */
    public static String getFileHash(String filePath) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            byte[] hash = digest.digest();
            return String.format(Locale.US, "%02x%02x", hash[0], hash[1]);
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } finally {
            CloseUtils.closeQuietly(in);
        }
    }

    /**
     * Splits an ISO 8601 period into its number and unit code: "P6M" gives ("6", "M"). Anything
     * else gives null.
     */
    public static Pair<String, String> parsePeriod(String period) {
        if (period == null) {
            return null;
        }
        Matcher matcher = PERIOD_PATTERN.matcher(period);
        if (!matcher.matches()) {
            return null;
        }
        return new Pair<>(matcher.group(1), matcher.group(2));
    }

    public static int parsePeriodValue(String value) {
        return NumberUtils.parseInt(value);
    }

    /**
     * The period in the unit the store shows: years are shown as months (P1Y gives 12), the other
     * units as they are.
     */
    public static int calcTotalPeriod(int period, String periodCode) {
        if ("Y".equals(periodCode)) {
            return period * 12;
        }
        return period;
    }

    /**
     * The unit word for the shown period, singular or plural by calcTotalPeriod: 1 "M" gives
     * "Month", 1 "Y" gives "Months".
     */
    public static String getPeriodUnit(Context context, int period, String periodCode) {
        int pluralsRes;
        if ("D".equals(periodCode)) {
            pluralsRes = R.plurals.sc_subscription_period_day;
        } else if ("W".equals(periodCode)) {
            pluralsRes = R.plurals.sc_subscription_period_week;
        } else {
            pluralsRes = R.plurals.sc_subscription_period_month;
        }
        return context.getResources().getQuantityString(pluralsRes, calcTotalPeriod(period, periodCode));
    }

    /**
     * The short unit of the per-unit price, e.g. "mo" for months and years.
     */
    public static String getPeriodUnitShort(Context context, String periodCode) {
        if ("D".equals(periodCode)) {
            return context.getString(R.string.sc_subscription_period_day_short);
        } else if ("W".equals(periodCode)) {
            return context.getString(R.string.sc_subscription_period_week_short);
        }
        return context.getString(R.string.sc_subscription_period_month_short);
    }

    /**
     * Price in micros (4990000 is 4.99) in the currency's own format, e.g. "$4.99". An unknown
     * currency code gives "".
     */
    public static String formatPrice(long priceAmountMicros, String currencyCode) {
        if (TextUtils.isEmpty(currencyCode)) {
            return "";
        }
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(currencyCode));
            return format.format(priceAmountMicros / 1000000.0);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * The price of one unit of the shown period, e.g. 59.88 for 12 months gives 4.99.
     */
    public static String formatSinglePrice(long priceAmountMicros, int totalPeriod, String currencyCode) {
        return formatPrice(priceAmountMicros / totalPeriod, currencyCode);
    }

    /**
     * The tag text of SubsDescription.mLabel; "" for no label.
     */
    public static String getSaleLabel(Context context, int label) {
        if (label == SubsDescription.LABEL_BEST_VALUE) {
            return context.getString(R.string.sc_subscription_label_best_value);
        } else if (label == SubsDescription.LABEL_POPULAR) {
            return context.getString(R.string.sc_subscription_label_popular);
        }
        return "";
    }

    /**
     * The package the app's purchases belong to. GooglePayManager builds the billing client only
     * when this is non-empty; PurchaseSyncer sends the same package name with each purchase.
     */
    public static String getValue(Context context) {
        return context.getPackageName();
    }
}
