/*
 * Tells whether two dates fall on the same calendar day in the default time zone, ignoring the
 * time of day.
 */
package com.mellenor.adplay.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Year is compared too, since a given day of year occurs in every year.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }
}
