/*
 * Formats times: HumanizeDuration renders seconds as mm:ss, and TimeDistance names the largest
 * whole unit between two dates using nString entries with a {UNIT} placeholder replaced.
 * TimeDistanceFromNow parses a UTC timestamp and measures from it up to now, and TimeCounter
 * reports when a number of seconds has passed.
 */
package com.taltabex.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeHelper
{

    /**
     * Minutes are not capped at 59 and the casts truncate, e.g. 125.7 gives 02:05 and 3725 gives
     * 62:05.
     */
    public static String HumanizeDuration(double value)
    {
        long minutes = (long) (value / 60);

        String tmp1 = String.format(Locale.US, "%02d", minutes);
        tmp1+=":";
        tmp1 += String.format(Locale.US, "%02d", (long) value % 60);
        return tmp1;

    }

    /**
     * Units are tried from years down to minutes: a count above 1 returns the plural string,
     * exactly 1 returns the singular, and 0 moves on with the remainder. Minutes have no singular
     * branch, so any distance under two minutes returns the same string as a non-positive one.
     */
    public static String TimeDistance(Date date1, Date date2) {


        long millis = date2.getTime() - date1.getTime();
        long seconds = 1000;
        long minutes = seconds * 60;
        long hours = minutes * 60;
        long days = hours * 24;
        // 30.5 days
        long months = hours * 732;
        // 365.25 days
        long years = hours * 8766;

        long result = 0;

        if(millis<=0)
        {
            return nString.get(58220);
        }

        result = millis / years;

        if(result > 1)
        {
            return nString.get(2388).replace("{YEARS}", Long.toString(result));
        }
        else
        {
            if(result == 1)
            {
                return nString.get(2387);
            }
            else
            {
                millis = millis % years;
            }
        }

        // E.g. 45 days: years gives 0, then 45 / 30.5 truncates to 1, so the singular months
        // string is returned.
        result = millis / months;

        if(result > 1)
        {
            return nString.get(2390).replace("{MONTHS}",Long.toString(result));
        }
        else
        {
            if(result == 1)
            {
                return nString.get(2389);
            }
            else
            {
                millis = millis % months;
            }
        }

        result = millis / days;

        if(result > 1)
        {
            return nString.get(58228).replace("{DAYS}",Long.toString(result));
        }
        else
        {
            if(result == 1)
            {
                return nString.get(58229);
            }
            else
            {
                millis = millis % days;
            }
        }

        result = millis / hours;

        if(result > 1)
        {
            return nString.get(58226).replace("{HOURS}",Long.toString(result));
        }
        else
        {
            if(result == 1)
            {
                return nString.get(58225);
            }
            else
            {
                millis = millis % hours;
            }
        }

        result = millis / minutes;

        if(result > 1)
        {
            return nString.get(58224).replace("{MINUTES}",Long.toString(result));
        }

        return nString.get(58220);
    }


    /**
     * Text that does not match yyyy-MM-dd HH:mm:ss is returned unchanged instead of a distance.
     */
    public static String TimeDistanceFromNow(String dateTime1)
    {
        Calendar x = Calendar.getInstance();

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date1 = null;
        try {
            date1 = fmt.parse(dateTime1);
        } catch (ParseException e)
        {
            return dateTime1;
        }

        return TimeDistance(date1, x.getTime());
    }

    /**
     * Measures from construction or the last Reset on the wall clock, so a clock change shifts it;
     * expireSeconds 0 is expired at once.
     */
    public static class TimeCounter
    {

        private Date start = null;
        private long triggerTime = 0;

        public TimeCounter(long expireSeconds)
        {
            start = Calendar.getInstance().getTime();
            triggerTime = expireSeconds*1000;
        }

        public void Reset()
        {
            start = Calendar.getInstance().getTime();
        }

        public boolean IsExpired()
        {
            Date end = Calendar.getInstance().getTime();
            long millis = end.getTime() - start.getTime();
            return millis >= triggerTime;
        }

    }
}
