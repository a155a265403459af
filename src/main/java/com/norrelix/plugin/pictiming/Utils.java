/*
 * Static helpers: a console logger tagged with its caller, unsigned widening, List<Byte> copying,
 * millisecond wallclock formatting and Calendar updating with day rollover, and two-digit BCD
 * decoding.
 */
package com.norrelix.plugin.pictiming;

import java.util.Calendar;
import java.util.List;

public class Utils {

    /**
     * Index 2 of the trace is usually log's caller, as 0 is getStackTrace and 1 is log; shorter
     * traces print without location.
     */
    public static void log(String msg) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace.length < 3) {
            System.out.println(String.format("bat stackTrace : %s", msg));
        } else {
            StackTraceElement traceElement = stackTrace[2];
            String cl = traceElement.getClassName();
            String method = traceElement.getMethodName();
            int line = traceElement.getLineNumber();
            System.out.println(String.format("[%s:%d]-[%s] : %s", cl, line, method, msg));
        }
    }

    public static int intCast(byte b) {
        return Byte.toUnsignedInt(b);
    }
    public static long longCast(byte b) {
        return Byte.toUnsignedLong(b);
    }
    /**
     * e.g. -1 becomes 4294967295.
     */
    public static long longCast(int i) {
        return Integer.toUnsignedLong(i);
    }

    /**
     * A null element throws NullPointerException when unboxed.
     */
    public static byte[] listToArray(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Hours are not wrapped and fields are not zero-padded: 3723004 ms gives 1:2:3.4.
     */
    static public String getWallclockString(Long wallclock) {
        long hour = wallclock / (60 * 60 * 1000);
        long cursorHour = wallclock - (hour * (60 * 60 * 1000));
        long minute = cursorHour / (60 * 1000);
        long cursorMinute = cursorHour - (minute * (60 * 1000));
        long second = cursorMinute / (1000);
        long cursorSecond = cursorMinute - (second * 1000);
        long milli = cursorSecond;
        return String.format("%d:%d:%d.%d", hour, minute, second, milli);
    }

    /**
     * Sets the calendar's time of day from the wallclock and moves the date when the hour jump
     * looks like a midnight crossing: at 23:xx, wallclock 30000 gives hour 0, and since 23 > 16
     * and 0 < 8 the date moves ahead a day, ending at 00:00:30.
     */
    static public void updateCalendarWithWallclock(Calendar calendar, Long wallclock) {

        long newHourOfDay = 0;
        long newMinuteOfHour = 0;
        long newSecondOfMinute = 0;
        long newMillisecondOfSecond = 0;
        Long totalMillisecond = wallclock;

        long oldHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        //算出時，剩餘的值再去算分
        totalMillisecond %= (60 * 60 * 1000);
        newHourOfDay = wallclock / (60 * 60 * 1000);

        newMinuteOfHour = totalMillisecond / (60 * 1000);
        totalMillisecond %= (60 * 1000);
        newSecondOfMinute = totalMillisecond / 1000;

        totalMillisecond %= (1000);
        newMillisecondOfSecond = totalMillisecond;

        if (oldHourOfDay < newHourOfDay) {
            if (24 <= newHourOfDay) {
                calendar.add(Calendar.DATE,1);
                newHourOfDay = newHourOfDay - 24;
            }

            // An evening hour while the calendar is still before 08:00 is taken as the previous
            // day.
            if ( 16 < newHourOfDay && oldHourOfDay < 8 ) {
                calendar.add(Calendar.DATE,-1);// 需要減一天
            }
        } else if (newHourOfDay < oldHourOfDay) {
            if(16 < oldHourOfDay && newHourOfDay < 8 ) {
                calendar.add(Calendar.DATE,1);// 需要加一天
            }
        }

        calendar.set(Calendar.HOUR_OF_DAY,(int) newHourOfDay);
        calendar.set(Calendar.MINUTE,(int) newMinuteOfHour);
        calendar.set(Calendar.SECOND,(int) newSecondOfMinute);
        calendar.set(Calendar.MILLISECOND,(int) newMillisecondOfSecond);
    }
    /**
     * Decodes two packed BCD digits: 0x59 gives 59, while a nibble above 9, such as 0x5A or 0x123,
     * gives 0.
     */
    static long bcd2uint(long bcd) {
        long low  = (bcd) & 0x0F;
        long high = bcd >> 4;
        if(low <= 9 && high <= 9) {
            return low + high * 10;
        }else {
            return 0;
        }
    }
}
