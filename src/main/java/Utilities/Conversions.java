/*
 * Formats the hour and minute of a millisecond timestamp in the default time zone as zero-padded
 * "hh:mm", for example 9:05 as "09:05".
 */
package Utilities;

import java.util.Calendar;
import java.util.Date;

// Преобразования значений в строки
public final class Conversions {

    // Время в виде "чч:мм"
    public static String timeToShortString(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute;
    }
}
