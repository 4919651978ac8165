/*
 * Converts between Date, Calendar and LocalTime values and their text forms. A static table of ten
 * English-locale SimpleDateFormat patterns, all set to GMT, is built once. parseDate normalizes a
 * trailing numeric offset and tries the patterns in order, while formatDate always writes with one
 * fixed pattern. Both lock the shared array because SimpleDateFormat keeps mutable state between
 * calls. The JSON helpers read milliseconds from "/Date(...)/" text or hour-minute-second
 * durations, and most of the parsing methods log failures and return null.
 */
package com.zalveren.alert.mobile.sdk.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalTime;

public class DateUtils {
    private static final Logger Log = LogManager.getLogger(DateUtils.class.getName());
    private static final SimpleDateFormat[] dateFormats;
    /**
     * Index 7 is the pattern with no zone, so formatDate writes GMT wall-clock time with no offset
     * marker.
     */
    private static final int dateFormat_default = 7;

    static {
        String dateFormatStrings[] = {"EEE, dd MMM yyyy HH:mm:ss z",
                "EEE, dd MMM yyyy HH:mm zzzz",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz",
                "yyyy-MM-dd'T'HH:mm:sszzzz",
                "yyyy-MM-dd'T'HH:mm:ss z",
                "yyyy-MM-dd'T'HH:mm:ssz",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HHmmss.SSSz",
                "yyyy-MM-dd"};

        dateFormats = new SimpleDateFormat[dateFormatStrings.length];
        TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

        for (int j = 0; j < dateFormats.length; j++) {
            // The English locale keeps day and month names parseable whatever the default locale.
            // GMT applies wherever a pattern has no zone, and to all formatting.
            dateFormats[j] = new SimpleDateFormat(dateFormatStrings[j], Locale.ENGLISH);
            dateFormats[j].setTimeZone(gmtTimeZone);
        }
    }

    private DateUtils() {
    }

    /**
     * The calendar day of c as a count of days since 1970-01-01, so two days compare across
     * years.
     */
    public static int dayNumber(Calendar c) {
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so the result is midnight UTC and the division is exact.
        // The day after the epoch day gives 1, and the day before gives -1.
        utc.clear();
        utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return (int) (utc.getTimeInMillis() / 86400000L);
    }

    public static Date parseDate(String gmtDateString) {
        Date dt = null;

        try {
            // A null argument throws here; the outer catch logs it and null is returned.
            gmtDateString = gmtDateString.trim();
            if (gmtDateString.length() > 10) {
                // A trailing offset with a one-digit hour gets a zero inserted after the sign, so
                // "+5:30" becomes "+05:30".
                if (((gmtDateString.substring(gmtDateString.length() - 5).indexOf("+") == 0)
                        || gmtDateString.substring(gmtDateString.length() - 5).indexOf("-") == 0)
                        && gmtDateString.substring(gmtDateString.length() - 5).indexOf(":") == 2) {
                    String modifiedStr = gmtDateString.substring(gmtDateString.length() - 5, gmtDateString.length() - 4);
                    modifiedStr += "0";
                    modifiedStr += gmtDateString.substring(gmtDateString.length() - 4);
                    gmtDateString = gmtDateString.substring(0, gmtDateString.length() - 5) + modifiedStr;
                }
                // A trailing "+05:30" loses its colon and becomes "+0530" for the Z patterns. The
                // exception is when "GMT" comes just before it, a form the z patterns read as it
                // is.
                String modifiedStr = gmtDateString.substring(gmtDateString.length() - 6);

                if (((modifiedStr.indexOf("-") == 0) || (modifiedStr.indexOf("+") == 0))
                        && modifiedStr.indexOf(":") == 3) {
                    String gmtTZ = gmtDateString.substring(gmtDateString.length() - 9, gmtDateString.length() - 6);

                    if ("GMT".equals(gmtTZ)) {
                        Log.debug( "General time zone with offset, no change");
                    } else {
                        modifiedStr = modifiedStr.substring(0, 3) + modifiedStr.substring(4);
                        gmtDateString = gmtDateString.substring(0, gmtDateString.length() - 6) + modifiedStr;
                    }
                }

            }
            synchronized (dateFormats) {
            // The first pattern that parses wins, and parse(String) need not consume the whole
            // text. Keeping the bare date pattern last stops it from claiming timestamps that a
            // longer pattern reads.
            for (int j = 0; j < dateFormats.length; j++) {
                try {
                    dt = dateFormats[j].parse(gmtDateString);
                    break;
                } catch (ParseException e) {
                }

            }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        // Stays null when no pattern matches.
        return dt;
    }


    public static String formatDate(Date date) {
        synchronized (dateFormats) {
            return dateFormats[dateFormat_default].format(date);
        }
    }

    public static Date JsonDateToDate(String jsonDate) {
        Date date = null;
        try {
            // Expects text like "/Date(1000+0100)/", where s becomes "1000": a Date one second
            // after the epoch.
            if (jsonDate != null && !("".equals(jsonDate)) && jsonDate.indexOf("Date") > -1) {
                String dateString = jsonDate.substring(jsonDate.indexOf("(") + 1);
                String s;

                // Searching from index 1 keeps a leading minus, as in "/Date(-1000)/", as part of
                // the milliseconds rather than an offset sign.
                if (dateString.indexOf("+", 1) != -1 || dateString.indexOf("-", 1) != -1) {
                    String sign = dateString.indexOf("+", 1) == -1 ? "-" : "+";
                    // the time zone offset is checked for a closing parenthesis but not applied
                    String a = dateString.substring(dateString.indexOf(sign, 1) + 1);
                    s = dateString.substring(0, dateString.indexOf(sign, 1));
                    a = a.substring(0, a.indexOf(")"));

                } else {
                    s = dateString.substring(0, dateString.indexOf(")"));
                }
                // Non-numeric text throws NumberFormatException, which is logged, leaving the
                // result null.
                long i = Long.valueOf(s);
                date = new Date(i);

            }
        } catch (Exception e) {
            Log.error(e);
        }
        return date;
    }

    public static Calendar JsonDateToCalendar(String jsonDate) {
        // Starts at the current time in the default zone. That time is returned unchanged when
        // neither parser understands the text, so the result is never null.
        Calendar calendar = Calendar.getInstance();
        Date updated = JsonDateToDate(jsonDate);

        if (updated == null) {
            updated = parseDate(jsonDate);
        }
        if (updated != null) {
            calendar.setTime(updated);
        }
        return calendar;
    }

    public static Calendar StringToCalendar(String dateString, String dateFormat) {
        Calendar calendar = null;
        try {
            // Unlike the shared table, this uses the default locale and zone, and a fresh instance
            // per call needs no lock. Null or empty text returns null, and only ParseException is
            // caught.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            if (dateString != null && !dateString.equals("")) {
                Date date = sdf.parse(dateString);
                calendar = Calendar.getInstance();
                calendar.setTime(date);
            }

        } catch (ParseException ex) {
            Log.error(ex);

        }
        return calendar;
    }


    public static LocalTime JsonDateToLocalTime(String jsonDate) {
        LocalTime date = null;
        try {
            if (jsonDate != null && !("".equals(jsonDate))) {
                // Reads duration text with a two-character prefix, like "PT1H30M". There hEnd is 3
                // and minEnd is 6, giving hours "1", minutes "30" and, with no S, seconds "0". An
                // index of 0 marks an absent unit, which the prefix makes unambiguous.
                int hStart = 0;
                int hEnd = jsonDate.indexOf('H') != -1 ? jsonDate.indexOf('H') : 0;
                int minStart = hEnd;
                int minEnd = jsonDate.indexOf('M') != -1 ? jsonDate.indexOf('M') : 0;
                int secStart = minEnd;
                int secEnd = jsonDate.indexOf('S') != -1 ? jsonDate.indexOf('S') : 0;

                String hours = hEnd != 0 ? jsonDate.substring(hStart + 2, hEnd) : "0";
                String minutes = hEnd != 0 ? minEnd != 0 ? jsonDate.substring(minStart + 1, minEnd) : "0" : minEnd != 0 ? jsonDate.substring(hStart + 2, minEnd) : "0";
                // With neither H nor M, seconds start right after the prefix, so "PT45S" gives 0
                // hours, 0 minutes and 45 seconds.
                String seconds = minEnd != 0 ? secEnd != 0 ? jsonDate.substring(secStart + 1, secEnd) : "0" : secEnd != 0 ? jsonDate.substring(hEnd != 0 ? hEnd + 1 : hStart + 2, secEnd) : "0";


                int h = Integer.valueOf(hours);
                int min = Integer.valueOf(minutes);
                int sec = Integer.valueOf(seconds);
                // LocalTime rejects fields out of range, such as "PT25H". That exception is logged
                // and null is returned.
                date = new LocalTime(h, min, sec);
            }
        } catch (Exception e) {
            Log.error(e);
        }
        return date;
    }

    public static LocalTime JsonDateToLocalTime(Long ts) {
        LocalTime date = null;
        try {
            // ts counts seconds since midnight, so 3725 gives 1 h, 2 min, 5 s. A null ts, or one
            // of 86400 or more, ends in a logged exception and null.
            int h = (int) (ts / 3600);
            int min = (int) ((ts % 3600) / 60);
            int sec = (int) (ts % 60);
            date = new LocalTime(h, min, sec);
        } catch (Exception e) {
            Log.error(e);
        }
        return date;
    }
}
