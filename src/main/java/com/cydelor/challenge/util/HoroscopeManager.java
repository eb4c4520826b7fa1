/*
 * Loads zodiac sign date ranges from the horoscope.json asset and sign names from a string array,
 * then indexes them by calendar month for lookup by birth date. init must run before getHoroscope,
 * or every lookup returns an empty string. Each month entry records the sign that starts in that
 * month, its start day, and the sign before it, so a day lookup can pick one of two names. The
 * JSON list and the name array are matched by position.
 */
package com.cydelor.challenge.util;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydelor.challenge.R;
import com.cydelor.challenge.vote.Horoscope;
import com.cydelor.challenge.vote.MonthHoroscope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HoroscopeManager {

    private static HoroscopeManager instance;

    /**
     * Keyed by month in the range 1 to 12, each entry being the month in which a sign begins.
     */
    private SparseArray<MonthHoroscope> monthHoroscopes = new SparseArray<>();

    private HoroscopeManager() {
    }

    public static HoroscopeManager getInstance() {
        if (instance == null) {
            synchronized (HoroscopeManager.class) {
                if (instance == null) {
                    instance = new HoroscopeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Expects a month from 1 to 12; a month with no entry gives an empty string, otherwise
     * MonthHoroscope chooses by day.
     */
    public String getHoroscope(int month, int day) {
        MonthHoroscope monthHoroscope = monthHoroscopes.get(month);
        if (monthHoroscope == null) {
            return "";
        }
        return monthHoroscope.getHoroscope(day);
    }

    public void init(Context context) {
        loadHoroscopes(context);
    }

    private void loadHoroscopes(Context context) {
        String[] names = context.getResources().getStringArray(R.array.sc_horoscope);
        String json = readAssetText(context, "horoscope.json");
        // The asset text is parsed as a JSON array of Horoscope objects; if parsing yields null or
        // an empty list, the method returns and the map stays empty.
        List<Horoscope> horoscopes = new Gson().fromJson(json, new TypeToken<List<Horoscope>>() {
        }.getType());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
        if (horoscopes == null || horoscopes.isEmpty()) {
            return;
        }

        int size = horoscopes.size();
        for (int i = 0; i < size; i++) {
            final Horoscope horoscope = horoscopes.get(i);
            // Names come from the resource array by the same index, so the array must hold at
            // least as many entries as the JSON list.
            horoscope.name = names[i];
            MonthHoroscope monthHoroscope = new MonthHoroscope();
            try {
                Calendar calendar = Calendar.getInstance();
                // The first sign's preceding sign wraps around to the last one in the list, which
                // closes the yearly cycle.
                if (i == 0) {
                    calendar.setTime(dateFormat.parse(horoscope.start));
                    monthHoroscope.right = horoscope.name;
                    // Calendar months are zero-based, so one is added; a start of "03.21" gives
                    // month 3 and day 21.
                    monthHoroscope.month = calendar.get(Calendar.MONTH) + 1;
                    monthHoroscope.day = calendar.get(Calendar.DAY_OF_MONTH);
                    Horoscope lastHoroscope = horoscopes.get(size - 1);
                    lastHoroscope.name = names[size - 1];
                    calendar.setTime(dateFormat.parse(lastHoroscope.end));
                    monthHoroscope.left = lastHoroscope.name;
                } else {
                    calendar.setTime(dateFormat.parse(horoscope.start));
                    monthHoroscope.right = horoscope.name;
                    monthHoroscope.month = calendar.get(Calendar.MONTH) + 1;
                    monthHoroscope.day = calendar.get(Calendar.DAY_OF_MONTH);
                    Horoscope lastHoroscope = horoscopes.get(i - 1);
                    calendar.setTime(dateFormat.parse(lastHoroscope.end));
                    monthHoroscope.left = lastHoroscope.name;
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            // The entry is stored under its start month, so a later sign starting in the same
            // month replaces the earlier one.
            monthHoroscopes.append(monthHoroscope.month, monthHoroscope);
        }
    }

    /**
     * Concatenates the asset's lines without line breaks, which is harmless for JSON; after a read
     * error it returns whatever was read, possibly empty.
     */
    private String readAssetText(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader br =
                     new BufferedReader(
                             new InputStreamReader(context.getAssets().open(fileName)))) {
            String nextLine;
            while ((nextLine = br.readLine()) != null) {
                builder.append(nextLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
}
