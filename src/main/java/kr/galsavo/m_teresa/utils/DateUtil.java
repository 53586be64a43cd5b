/*
 * Parses, converts and formats the app's timestamp strings, e.g. "2018-01-01T07:10:00.000Z", to
 * and from Date objects, day and age counts, and display text. Parsing goes through the shared
 * sdf, so every method that touches it is synchronized, and the literal "Z" is always rewritten to
 * "+0000" before parsing. Formatting back to the wire form uses a fresh GMT formatter and rewrites
 * "+0000" to "Z". Display formats come from the per-user preferences returned by getPref, which
 * needs an Activity whose application is MyApp with a signed-in session.
 */
package kr.galsavo.m_teresa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kr.galsavo.m_teresa.MyApp;
import kr.galsavo.m_teresa.common.Session;

public class DateUtil {


    /**
     * Parses the app's timestamp form, e.g. "2018-01-01T07:10:00.000+0000". Pattern letter Z needs
     * a numeric offset, so callers turn a trailing "Z" into "+0000" first. SimpleDateFormat is not
     * thread-safe and the sync threads parse with it too, so the methods using it are synchronized.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Keys are regexes over the whole input and values are the format each implies; the two keys
     * cannot both match one string, since the second needs separators.
     */
    private static final Map<String, String> DATE_FORMAT_REGEXPS = new HashMap<String, String>() {{
        put("[0-9]{4}((0[1-9])|(1[012]))(([012][0-9])|3[01])", "yyyyMMdd");
        put("[0-9]{4}[-\\/.]((0[1-9])|(1[012])|([1-9]))[-\\/.](([012][0-9])|3[01]|[1-9])", "yyyy-MM-dd");
    }};

    /**
     * The first key takes 4 digits such as "0710", and the second a colon form such as "7:5"; an
     * hour of 24 is let through by both.
     */
    private static final Map<String, String> TIME_FORMAT_REGEXPS = new HashMap<String, String>() {{
        put("(([01][0-9])|(2[01234]))([012345][0-9])", "HHmm");
        put("(([01][0-9])|(2[01234])|([0-9])):(([012345][0-9])|([0-9]))", "HH:mm");
    }};

    private static final Map<String, String> DATETIME_FORMAT_REGEXPS = new HashMap<String, String>() {{
        // 201801010710
        put("[0-9]{4}((0[1-9])|(1[012]))(([012][0-9])|3[01])(([01][0-9])|(2[01234]))([012345][0-9])", "yyyyMMddHHmm");
        // 2018-01-01 07:10
        put("[0-9]{4}[-:\\/\\s]((0[1-9])|(1[012])|([1-9]))[-:\\/\\s](([012][0-9])|3[01]|[1-9])[-:\\/\\s](([01][0-9])|(2[01234])|([0-9]))[-:\\/\\s](([012345][0-9])|([0-9]))", "yyyy-MM-dd/HH:mm");
    }};

    /**
     * Returns the format of the first matching key, or null when none matches; input such as
     * "2018/1/5" yields "yyyy-MM-dd". A null input throws.
     */
    public static String determineDateFormat(String dateString) {
        for (String regexp : DATE_FORMAT_REGEXPS.keySet()) {
            if (dateString.toLowerCase().matches(regexp)) {
                return (DATE_FORMAT_REGEXPS.get(regexp));
            }
        }

        return (null); // Unknown format.
    }

    public static String determineTimeFormat(String dateString) {
        for (String regexp : TIME_FORMAT_REGEXPS.keySet()) {
            if (dateString.toLowerCase().matches(regexp)) {
                return (TIME_FORMAT_REGEXPS.get(regexp));
            }
        }

        return (null); // Unknown format.
    }

    public static String determineDateTimeFormat(String dateString) {
        for (String regexp : DATETIME_FORMAT_REGEXPS.keySet()) {
            if (dateString.toLowerCase().matches(regexp)) {
                return (DATETIME_FORMAT_REGEXPS.get(regexp));
            }
        }

        return (null); // Unknown format.
    }

    /**
     * 두날짜사이의일자구하기
     *
     * @param sDate1
     * @param sDate2
     * @return 일자 (-1 on parse failure)
     */
    public static synchronized int getDaysDiff(String sDate1, String sDate2) {
        // Result is a calendar-day count in UTC, not elapsed time divided by 24 hours.
        int days;
        try {
            Date date1 = sdf.parse(sDate1.replace("Z", "+0000"));
            Date date2 = sdf.parse(sDate2.replace("Z", "+0000"));

            // Both instants are floored to whole hours since the epoch and then to whole UTC days,
            // so 2018-01-01T23:00Z to 2018-01-02T01:00Z gives 1 although only 2 hours pass, and
            // the reverse order gives -1.
            long hours1 = (long) Math.floor(date1.getTime() / (3600 * 1000.0));
            long hours2 = (long) Math.floor(date2.getTime() / (3600 * 1000.0));

            days = (int) Math.floor(hours2 / 24.0) - (int) Math.floor(hours1 / 24.0);
        } catch (Exception e) {
            e.printStackTrace();
            // Either string failing to parse also yields -1.
            days = -1;
        }
        return days;
    }

    public static String getToday_yyyyMMdd() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added; month and day are zero-padded, giving e.g.
        // "20180305" in the device's local zone.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String strDate = Integer.toString(year)
                + (month < 10 ? "0" + Integer.toString(month) : Integer.toString(month))
                + (day < 10 ? "0" + Integer.toString(day) : Integer.toString(day));
        return strDate;
    }

    public static String getTodayUTC() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Unknown IDs also resolve to GMT, so the offset printed is always "+0000".
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = df.format(new Date());
        return gmtTime;
    }

    public static synchronized Date convertStringToDate(String sDate) {
        Date date = null;
        try {
            // Returns null instead of throwing when the string does not parse.
            date = sdf.parse(sDate.replace("Z", "+0000"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static synchronized String convertUTCStringToLocalString(String sDate) {
        String result = "";
        try {
            // This changes the shared sdf's zone for every later caller; parsing still follows the
            // offset written in the string.
            sdf.setTimeZone(TimeZone.getDefault());
            Date date = sdf.parse(sDate.replace("Z", "+0000"));
            // Output uses the device locale's short date and time style in the default zone.
            result = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String convertStringToAndroidDateFormat(String sDate) {
        try {
            if (StringUtil.isEmpty(sDate)) return "";
            Date d = DateUtil.convertStringToDate(sDate.replace("Z", "+0000"));
            // Null from a failed parse falls through to "".
            if (d != null) return DateFormat.getDateInstance(DateFormat.SHORT).format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The end point is now in UTC, so the day count is in whole UTC days as computed by
     * getDaysDiff.
     */
    public static int getAge(String patient_birth_dttm) {
        // A parse failure gives -1 days.
        return getAgeInYears(patient_birth_dttm, getDaysDiff(patient_birth_dttm, getTodayUTC()));
    }

    /**
     * Age in whole years on the day that lies the given number of days after the birth date,
     * counting each birthday, leap years included. A birth date without yyyy MM dd digits
     * falls back to 365-day years.
     */
    public static int getAgeInYears(String birthDate, int days) {
        // Only the first 8 digits are used, so "2018-01-01T07:10:00.000+0000" reads as 20180101.
        String digits = birthDate.replaceAll("\\D", "");
        if (digits.length() < 8) {
            return days / 365;
        }
        Calendar birth = Calendar.getInstance();
        // clear() drops the current time of day so only year, month and day are set.
        birth.clear();
        birth.set(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)) - 1, Integer.parseInt(digits.substring(6, 8)));
        Calendar at = (Calendar) birth.clone();
        at.add(Calendar.DAY_OF_MONTH, days);
        int age = at.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // One year is taken off until the birthday is reached: born 2000-02-29, with days landing
        // on 2001-02-28, gives 1 - 1 = 0.
        if (at.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (at.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && at.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    public static String convertStringToDeviceDateFormat(String sDate, Activity activity) {
        // The literal text "null" is treated as empty as well.
        if (StringUtil.isEmpty(sDate) || "null".equals(sDate)) return "";

        try {
            SharedPreferences preferences = getPref(activity);
            // The stored pattern is per user; a pattern SimpleDateFormat rejects throws inside the
            // try and ends as "".
            String dateFormat = preferences.getString("SETTING_DATE_FORMAT",
                    "yyyy-MM-dd");
            Date date = DateUtil.convertStringToDate(sDate.replace("Z", "+0000"));
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        dateFormat);
                return sdf.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static synchronized String convertUTCStringToUserSettingFormat(String sDate, Activity activity) {
        String result = "";
        if (!StringUtil.isEmpty(sDate)) {
            try {
                SharedPreferences preferences = getPref(activity);
                String dateFormat = preferences.getString("SETTING_DATE_FORMAT",
                        "yyyy-MM-dd");

                String timeFormat = preferences.getString("SETTING_TIME_FORMAT",
                        "HH:mm");
                sdf.setTimeZone(TimeZone.getDefault());
                Date date = sdf.parse(sDate.replace("Z", "+0000"));
                // Date and time patterns are joined with a single space, e.g. "yyyy-MM-dd HH:mm"
                // by default.
                SimpleDateFormat _sdf = new SimpleDateFormat(dateFormat + " " + timeFormat);
                result = _sdf.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String addMilliseconds(String strDate, int milli) {
        Date d;
        SimpleDateFormat df;
        //input date 2014-12-01T00:00:00.000Z
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        // A date-only input such as "2014-12-01" is taken as midnight UTC; adding 1000 ms gives
        // "2014-12-01T00:00:01.000Z".
        if (strDate.length() <= 10) {
            //2014-12-01
            strDate += "T00:00:00.000Z";
        }
        d = DateUtil.convertStringToDate(strDate);
        long lt = d.getTime() + milli;
        d.setTime(lt);
        return df.format(d).replace("+0000", "Z");
    }

    public static String convertMillisecondsToDateTimeString(long time, Activity activity) {
        Date date = new Date(time);

        SharedPreferences preferences = getPref(activity);
        String dateFormat = preferences.getString("SETTING_DATE_FORMAT", "yyyy-MM-dd");
        String timeFormat = preferences.getString("SETTING_TIME_FORMAT", "HH:mm");
        // Formats in the device's default zone, not UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat + " " + timeFormat);

        return sdf.format(date);
    }

    public static String convertDateToString(Date time, Activity activity) {
        SharedPreferences preferences = getPref(activity);
        String dateFormat = preferences.getString("SETTING_DATE_FORMAT", "yyyy-MM-dd");
        String timeFormat = preferences.getString("SETTING_TIME_FORMAT", "HH:mm");
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat + " " + timeFormat);

        return sdf.format(time);
    }

    public static String getCurrentDateTimeForFileName(){
        Date date = Calendar.getInstance().getTime();
        // Local time, e.g. "20180101_071000".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return simpleDateFormat.format(date);
    }

    public static synchronized String convertUTCStringToYYYYMMDD(String utc){
        String result;
        if(StringUtil.isEmpty(utc)){
            result = "";
        } else {
            try {
                Date date = sdf.parse(utc.replace("Z", "+0000"));
                // The new formatter uses the default zone, so "2018-01-01T23:00:00.000Z" becomes
                // "20180102" on a device at UTC+9.
                SimpleDateFormat _sdf = new SimpleDateFormat("yyyyMMdd");
                result = _sdf.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    public static String convertLongToGMTDateString(long value) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        // Produces the same form sdf parses after the "Z" swap; 0 gives
        // "1970-01-01T00:00:00.000Z".
        return df.format(new Date(value)).replace("+0000", "Z");
    }

    public static SharedPreferences getPref(Activity activity) {
        MyApp myApp = (MyApp) activity.getApplication();
        // The preferences file name comes from Session.getSessionPreName for the signed-in user
        // key, so each user has separate date and time settings.
        long userKey = myApp.getSession(activity).getSignInUserKey();
        String sessionPreName = Session.getSessionPreName(userKey);
        SharedPreferences prefs = activity.getSharedPreferences(sessionPreName,
                Context.MODE_PRIVATE);
        return prefs;
    }
}
