/*
 * Converts between Date objects, text and a packed integer date of the form yyyyMMdd, where a
 * month or day of 00 marks a date known only to the month or to the year. Typed text goes through
 * stringToYear, which reads the field order from the device date pattern, then through
 * dateToYearWithCorection and the private dateToYear to pack it. convertYearToArr unpacks a value
 * back into year, month and day strings for the formatting methods and the isYear checks.
 * Durations are milliseconds shown or parsed as a time of day, and the UTC helpers share the
 * "yyyy-MM-dd HH:mm:ss" layout. Every method is static and builds its own formatter on each call.
 */
package jp.co.cytenex.traxcore;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {
    public static final String DURATION_FORMAT = "HH:mm:ss.SSS";
    public static final String DURATION_FORMAT_SHORT = "HH:mm:ss";
    public static final String DURATION_LIST_FORMAT = "mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_EN = "MM/dd/yyyy";
    /**
     * Smallest packed value that holds a year: year 1 with month and day 00 is 1 * 10000 = 10000,
     * so any smaller value has no year.
     */
    public static final int YEAR_ONE = 10000;
    public static final int ONE_HOUR_IN_MS = 3600000;
    private static final int YYYYMMDD_YEAR = 0;
    private static final int YYYYMMDD_MONTH = 1;
    private static final int YYYYMMDD_DAY = 2;
    private static final int MONTH_START = 4;
    private static final int DAY_START = 6;

    public final Logger log = new Logger(DateUtils.class.getSimpleName(), true);

    /**
     * Splits a packed value into {year, month, day} strings by position, and returns null for
     * values under five digits. A seven-digit value such as 1230101 is left-padded to "01230101",
     * and the year is then cut from the end of the pad, giving {"123", "01", "01"}. 10000 gives
     * {"1", "00", "00"}, and 20240315 gives {"2024", "03", "15"}.
     */
    public static String[] convertYearToArr(int cYear) {
        String strYmd = String.valueOf(cYear);
        int i = 0;
        if(strYmd.length() < 5) {
            return null;
        } else {
            if(strYmd.length() < 8) {
                i = 8 - strYmd.length();
                strYmd = "000".substring(0, i) + strYmd;
            }

            String strDay = strYmd.substring(6);
            String strMonth = strYmd.substring(4, 6);
            String strYear = strYmd.substring(i, 4);
            return new String[]{strYear, strMonth, strDay};
        }
    }

    /**
     * Parses with Locale.US so that month and day names do not depend on the device language. On a
     * parse failure the stack trace is printed and null is returned.
     */
    public static Date dateStringToDate(String dateString, String dateFormatString, TimeZone timeZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatString, Locale.US);
        simpleDateFormat.setTimeZone(timeZone);

        Date date = null;

        try {
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
    /**
     * Packs the parts as year * 10000 + month * 100 + day, writing 00 for a missing day, or for a
     * missing month and day. For example, (2024, 3, null) gives 20240300. A null year gives null,
     * and a day without a month is dropped.
     */
    private static Integer dateToYear(Integer year, Integer month, Integer day) {
        return (day != null && month != null && year != null)?Integer.valueOf(year.intValue() * 10000 + month.intValue() * 100 + day.intValue()):((year != null && month != null)?Integer.valueOf(year.intValue() * 10000 + month.intValue() * 100):((year == null)?null:Integer.valueOf(year.intValue() * 10000)));
    }

    /**
     * Formats in the default time zone, so the packed day is the local calendar day of the
     * instant; 15 March 2024 gives 20240315.
     */
    public static Integer dateToYear(Date date) {
        return Integer.valueOf((new SimpleDateFormat("yyyyMMdd")).format(date));
    }

    /**
     * Clears out-of-range parts before packing: a year above 9999 drops everything, a month above
     * 12 drops the month and the day, and a day above 31 drops only the day. Only the first
     * matching rule applies, so (2024, 13, 40) is left with the year only and packs to 20240000.
     */
    private static Integer dateToYearWithCorection(Integer year, Integer month, Integer day) {
        if(year != null && year.intValue() > 9999) {
            year = null;
            month = null;
            day = null;
        } else if(month != null && month.intValue() > 12) {
            month = null;
            day = null;
        } else if(day != null && day.intValue() > 31) {
            day = null;
        }

        if(day != null && month != null && year != null) {
            // GregorianCalendar takes the month 0-based, and it rolls over, so day 31 of a
            // 30-day month moves into the next month. The values read back replace the inputs.
            GregorianCalendar calendar = new GregorianCalendar(year.intValue(), month.intValue() - 1, day.intValue());
            year = Integer.valueOf(calendar.get(Calendar.YEAR));
            month = Integer.valueOf(calendar.get(Calendar.MONTH) + 1);
            day = Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        } else if(year != null && month != null) {
            // With only a year and a month, the calendar is built on day 1 to normalise the month,
            // and the day stays null, so the packed value ends in 00.
            GregorianCalendar calendar = new GregorianCalendar(year.intValue(), month.intValue() - 1, 1);
            year = Integer.valueOf(calendar.get(Calendar.YEAR));
            month = Integer.valueOf(calendar.get(Calendar.MONTH) + 1);
        }
        return dateToYear(year, month, day);
    }

    /**
     * Under one hour the output is minutes and seconds, so 125000 ms gives "2:05". From
     * ONE_HOUR_IN_MS upward an hour field is added in front.
     */
    public static String durationMsToDisplayableString(long ms) {
        return durationMsToString(ms, (ms >= ONE_HOUR_IN_MS)?"h:mm:ss":"m:ss");
    }

    public static String durationMsToString(long ms) {
        return durationMsToString(ms, "HH:mm:ss.SSS");
    }

    /**
     * Renders the milliseconds as a time of day after the epoch in GMT, so the fields read as an
     * elapsed duration: 3723004 ms with "HH:mm:ss.SSS" gives "01:02:03.004". The pattern holds
     * only time-of-day fields, so a full day or more wraps around.
     */
    public static String durationMsToString(long ms, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return simpleDateFormat.format(new Date(ms));
    }

    /**
     * Parsed in the default time zone, so the returned instant depends on the device offset;
     * durationStringToMs reads it back in that same zone.
     */
    public static Date durationStringToDate(String dateString) {
        return dateStringToDate(dateString, "HH:mm:ss.SSS", TimeZone.getDefault());
    }

    /**
     * Text without a fraction, such as "01:02:03", takes the seconds-only pattern, and anything
     * else takes the millisecond one. Parsing and the Calendar read-back both use the default
     * zone, so the offset cancels out: "01:02:03" gives 3600000 + 2 * 60000 + 3 * 1000 = 3723000.
     * Null or unparseable text gives 0.
     */
    public static int durationStringToMs(String dateString) {
        String format;
        TimeZone timeZone;
        if(dateString == null) {
            return 0;
        } else {
            if(dateString.matches("\\d+:\\d+:\\d+")) {
                format = "HH:mm:ss";
                timeZone = TimeZone.getDefault();
            } else {
                format = "HH:mm:ss.SSS";
                timeZone = TimeZone.getDefault();
            }

            Date date = dateStringToDate(dateString, format, timeZone);
            if(date == null) {
                return 0;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.get(Calendar.HOUR_OF_DAY) * ONE_HOUR_IN_MS + calendar.get(Calendar.MINUTE) * 60000 + calendar.get(Calendar.SECOND) * 1000 + calendar.get(Calendar.MILLISECOND);
        }
    }

    /**
     * Shows a packed date at the precision it holds. Values below YEAR_ONE give "". Month and day
     * 00 give the year alone, so 20240000 gives "2024". Day 00 gives month and year through
     * getYearAndMonthOnly. A full date is printed in the device's short date format.
     */
    public static String formatYearToSmartString(Context context, int date1) {
        if(date1 < YEAR_ONE) {
            return "";
        } else {
            String[] arr = convertYearToArr(date1);
            if(!(Integer.valueOf(arr[1]).intValue() == 0 & Integer.valueOf(arr[2]).intValue() == 0)) {
                if(Integer.valueOf(arr[2]).intValue() == 0) {
                    return getYearAndMonthOnly(context, date1);
                }
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
                // The calendar starts at the current moment and only year, month and day are
                // replaced; the time of day is kept but is not printed.
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.set(Calendar.YEAR, Integer.valueOf(arr[0]).intValue());
                gregorianCalendar.set(Calendar.MONTH, Integer.valueOf(arr[1]).intValue() - 1);
                gregorianCalendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(arr[2]).intValue());
                return dateFormat.format(gregorianCalendar.getTime());
            } else {
                return arr[0];
            }
        }
    }

    public static String getDateAsString(Date date, String format, TimeZone timeZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
        simpleDateFormat.setTimeZone(timeZone);

        return simpleDateFormat.format(date);
    }

    /**
     * Takes the first non-word character of the device date pattern as the separator, such as "/"
     * for "M/d/yyyy", and returns null if the pattern has none. The cast expects Android to return
     * a SimpleDateFormat.
     */
    public static String getDateSeparator(Context context) {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        Pattern pattern = Pattern.compile("[^\\w]");
        Matcher matcher = pattern.matcher(((SimpleDateFormat)dateFormat).toLocalizedPattern());
        return !matcher.find()?null:matcher.group(0);
    }

    public static String getLocalDateAsString() {
        return getDateAsString(new Date(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
    }

    /**
     * Ranks position0 among the three indexes, from 1 for first to 3 for last, by counting how
     * many of the other two come before it. stringToYear uses the rank as a regex group number.
     */
    private static int getOrder(int position0, int position1, int position2) {
        int order = 1;
        if(position0 > position1) {
            ++order;
        }

        if(position0 > position2) {
            ++order;
        }

        return order;
    }

    public static String getUtcDateAsString() {
        return getUtcDateAsString(new Date());
    }

    public static String getUtcDateAsString(Date date) {
        return getUtcDateAsString(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getUtcDateAsString(Date date, String format) {
        return getDateAsString(date, format, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Joins month and year with the device separator, so 20240300 gives "03/2024" where that
     * separator is "/".
     */
    public static String getYearAndMonthOnly(Context context, Integer date) {
        String[] arr = convertYearToArr(date);
        if(arr == null) {
            return null;
        } else {
            String separator = getDateSeparator(context);
            return arr[1] + separator + arr[0];
        }
    }

    public static String getYearOnly(Integer date) {
        String[] arr = convertYearToArr(date);
        return arr == null?null:arr[0];
    }

    /**
     * True only for a value that has a year, a nonzero month and day 00, such as 20240300.
     */
    public static boolean isYearAndMonth(Integer date) {
        return date == null?false:(date.intValue() < YEAR_ONE?false:(!convertYearToArr(date)[1].equals("00") & convertYearToArr(date)[2].equals("00")));
    }

    public static boolean isYearCorrect(Integer date) {
        return date == null?false:date.intValue() >= YEAR_ONE;
    }

    /**
     * True only for a value that has a year with both month and day 00, such as 20240000.
     */
    public static boolean isYearOnly(Integer date) {
        return date == null?false:(date.intValue() < YEAR_ONE?false:(convertYearToArr(date)[1].equals("00") & convertYearToArr(date)[2].equals("00")));
    }

    /**
     * A null or negative time shows the textFormId string; otherwise the device date and time
     * formats are joined with a space.
     */
    public static String msToLocalDateString(Context context, Long date, int textFormId) {
        return date != null && date >= 0L?android.text.format.DateFormat.getDateFormat(context).format(new Date(date.longValue())) + " " + android.text.format.DateFormat.getTimeFormat(context).format(new Date(date.longValue())):context.getString(textFormId);
    }

    public static String msToUtcDateString(Long date) {
        return date == null?null:getUtcDateAsString(new Date(date.longValue()));
    }

    public static String msToUtcDateString(Long date, String format) {
        return date == null?null:getUtcDateAsString(new Date(date.longValue()), format);
    }

    /**
     * Null gives "" here, whereas msToUtcDateString gives null. The seconds are scaled to
     * milliseconds before formatting.
     */
    public static String secondsToUtcDateString(Long seconds) {
        return seconds == null?"":msToUtcDateString(Long.valueOf(seconds.longValue() * 1000L));
    }

    /**
     * Reads a typed date in the field order of the device date pattern. With "M/d/yyyy" the ranks
     * are month 1, day 2 and year 3, so "3/15/2024" maps to 2024, 3, 15 and packs to 20240315. Two
     * numbers are taken as year and month, ordered by whether the year comes first in the pattern,
     * so "3/2024" gives 20240300. One number is the year alone. Text that is not one to three
     * digit runs gives null.
     */
    public static Integer stringToYear(Context context, String date) {
        if(date == null) {
            return null;
        } else {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
            SimpleDateFormat simpleDateFormat = (SimpleDateFormat)dateFormat;
            String localizedPattern = simpleDateFormat.toLocalizedPattern();
            int yearPosition0 = localizedPattern.indexOf("y");
            int monthPosition0 = localizedPattern.indexOf("M");
            int dayPosition0 = localizedPattern.indexOf("d");
            int yearOrder = getOrder(yearPosition0, monthPosition0, dayPosition0);
            int monthOrder = getOrder(monthPosition0, yearPosition0, dayPosition0);
            int dayOrder = getOrder(dayPosition0, yearPosition0, monthPosition0);
            // Matches up to three digit runs separated by anything that is not a digit; groups 2
            // and 3 are null when those runs are absent.
            Pattern pattern = Pattern.compile("^(\\d+)(?:[^\\d]*(\\d+))?(?:[^\\d]*(\\d+))?$");
            Matcher matcher = pattern.matcher(date);
            if(matcher.matches()) {
                Integer month = null;
                Integer year = null;
                Integer day = null;
                String matcher_0 = matcher.group(1);
                String matcher_1 = matcher.group(2);
                String matcher_2 = matcher.group(3);
                if(matcher_0 != null && matcher_1 != null && matcher_2 != null) {
                    year = Integer.valueOf(matcher.group(yearOrder));
                    month = Integer.valueOf(matcher.group(monthOrder));
                    day = Integer.valueOf(matcher.group(dayOrder));
                } else if(matcher_0 != null && matcher_1 != null) {
                    if(yearOrder < monthOrder) {
                        year = Integer.valueOf(matcher_0);
                        month = Integer.valueOf(matcher_1);
                    } else {
                        year = Integer.valueOf(matcher_1);
                        month = Integer.valueOf(matcher_0);
                    }
                } else if(matcher_0 != null) {
                    year = Integer.valueOf(matcher_0);
                }
                return dateToYearWithCorection(year, month, day);
            } else {
                return null;
            }
        }
    }

    public static Date utcDateStringToDate(String dateString) {
        return dateStringToDate(dateString, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
    }

    /**
     * Unparseable text gives 0, which is the same value as the epoch itself.
     */
    public static long utcDateStringToMs(String dateString) {
        Date date = utcDateStringToDate(dateString);
        return date == null?0L:date.getTime();
    }

    /**
     * Integer division drops the millisecond part.
     */
    public static long utcDateStringToSeconds(String dateString) {
        return utcDateStringToMs(dateString) / 1000L;
    }

    /**
     * Parses a packed value back in the default zone. A null year becomes the text "null", fails
     * to parse and yields null.
     */
    public static Date yearToDate(Integer year) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            return simpleDateFormat.parse(year + "");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null or 0 gives null; any other value is printed as month/day/year, so 20240315 gives
     * "03/15/2024".
     */
    public static String yearToString(Integer year) {
        if (!(year == null || year.intValue() == 0)) {
            String[] arr = convertYearToArr(year);
            return arr[1] + "/" + arr[2] + "/" + arr[0];
        } else {
            return null;
        }
    }
}
