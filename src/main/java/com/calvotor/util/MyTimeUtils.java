package com.calvotor.util;

import android.content.Context;
import android.util.Base64;

import com.calvotor.watch.R;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times and dates. A timestamp here is in seconds (getTimestamp); the formatting methods also
 * accept one in milliseconds. Dates as strings are "yyyy-MM-dd". encrypt/decrypt are the socket
 * frame encoding: Base64 (no line breaks) of the UTF-8 bytes.
 */
public class MyTimeUtils {

    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final String DATE = "yyyy-MM-dd";
    private static final long MAX_SECONDS = 9999999999L;
    private static final int[] WEEK_IDS = {R.string.sunday, R.string.monday, R.string.tuesday,
            R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};

    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException when text is not Base64.
     */
    public static String decrypt(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * Now, in seconds.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Now in milliseconds, as text; used as the request serial.
     */
    public static String getTimeString() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * A time in milliseconds becomes seconds; one already in seconds is kept.
     */
    public static long convertMilToTimestamp(long time) {
        return time > MAX_SECONDS ? time / 1000 : time;
    }

    private static Date toDate(long timestamp) {
        return new Date(timestamp > MAX_SECONDS ? timestamp : timestamp * 1000);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Calendar parseDate(String date) throws ParseException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new SimpleDateFormat(DATE, Locale.US).parse(date));
        return cal;
    }

    public static String timestampToDateString(long timestamp, String pattern) {
        return format(pattern, toDate(timestamp));
    }

    public static String getTime(long timestamp) {
        return format("yyyy-MM-dd HH:mm:ss", toDate(timestamp));
    }

    public static String getDateAndTime(long timestamp) {
        return format("yyyy-MM-dd HH:mm", toDate(timestamp));
    }

    /**
     * "HH:mm" today, "Yesterday HH:mm", "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm".
     */
    public static String getChatTime(long timestamp, Context context) {
        Date date = toDate(timestamp);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar today = Calendar.getInstance();
        String time = format("HH:mm", date);
        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            int days = today.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                return time;
            } else if (days == 1) {
                return context.getString(R.string.util_yesterday) + " " + time;
            }
            return format("MM-dd", date) + " " + time;
        }
        return format(DATE, date) + " " + time;
    }

    public static String dateToStr(Date date) {
        return format(DATE, date);
    }

    public static Date getDateFromLong(long millis) {
        return new Date(millis);
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String getStringDate() {
        return format(DATE, new Date());
    }

    /**
     * Seconds of the text in that format, 0 if it does not parse.
     */
    public static long getTimestampFromString(String text, SimpleDateFormat format) {
        try {
            return format.parse(text).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Calendar.DAY_OF_WEEK of today: 1 Sunday ... 7 Saturday.
     */
    public static int getNowWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Next time "HH:mm" comes round (today if still ahead, else tomorrow), in seconds.
     */
    public static long getOnceAlarmTimestamp(String hhmm) {
        String[] parts = hhmm.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        cal.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Days from start to end (negative when end is earlier); -1 if a date does not parse.
     */
    public static long getDays(String end, String start) {
        try {
            long gap = parseDate(end).getTimeInMillis() - parseDate(start).getTimeInMillis();
            return Math.round(gap / 86400000.0);
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Every date from start to end, both included.
     */
    public static ArrayList<String> getDateListWithTwoDay(String start, String end) {
        ArrayList<String> list = new ArrayList<>();
        try {
            Calendar cal = parseDate(start);
            Calendar last = parseDate(end);
            while (!cal.after(last)) {
                list.add(format(DATE, cal.getTime()));
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The date days after date (before it when days is negative).
     */
    public static String getNextDayDetail(String date, int days) {
        try {
            Calendar cal = parseDate(date);
            cal.add(Calendar.DAY_OF_MONTH, days);
            return format(DATE, cal.getTime());
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The date in pattern, "MM-dd" when pattern is null.
     */
    public static String convertToMMDD(String date, String pattern) {
        try {
            return format(pattern == null ? "MM-dd" : pattern, parseDate(date).getTime());
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Name of the weekday of the date, "" if it does not parse.
     */
    public static String getWeekStr(String date, Context context) {
        try {
            return context.getString(WEEK_IDS[parseDate(date).get(Calendar.DAY_OF_WEEK) - 1]);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * {year, month, day} of "yyyy-MM-dd" or "yyyyMMdd"; the month counts from 1 when monthFromOne,
     * else from 0 as in Calendar. null if the text is not such a date.
     */
    public static int[] getBirthdayArray(String date, boolean monthFromOne) {
        if (StringUtil.isEmpty(date)) {
            return null;
        }
        String[] parts = date.split("-");
        if (parts.length != 3 && date.length() == 8) {
            parts = new String[]{date.substring(0, 4), date.substring(4, 6), date.substring(6, 8)};
        }
        if (parts.length != 3) {
            return null;
        }
        try {
            int month = Integer.parseInt(parts[1].trim());
            return new int[]{Integer.parseInt(parts[0].trim()), monthFromOne ? month : month - 1,
                    Integer.parseInt(parts[2].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A duration as hours, minutes and seconds, e.g. "1min 5s".
     */
    public static String secondToOtherUnit(Context context, int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(context.getString(R.string.util_hour, h)).append(' ');
        }
        if (h > 0 || m > 0) {
            sb.append(context.getString(R.string.util_minute, m)).append(' ');
        }
        sb.append(context.getString(R.string.util_second, s));
        return sb.toString();
    }
}
