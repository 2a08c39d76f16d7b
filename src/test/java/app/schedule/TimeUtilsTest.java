/*
 * Pins down the slot strings and day ranges of TimeUtils in the default time zone of the JVM that
 * runs the tests.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;

/** The day and time arithmetic that the guide's time strip and day ranges rest on. */
public class TimeUtilsTest {

    @Test
    public void timeSlotsAreTheHalfHoursOfTheCalendarsDay() {
        // A time late in the day, to show that the slots still start from that day's midnight.
        Calendar day = new GregorianCalendar(2026, Calendar.MARCH, 3, 17, 45, 0);
        String[][] slots12 = TimeUtils.getTimeSlots((Calendar) day.clone(), false);
        String[][] slots24 = TimeUtils.getTimeSlots((Calendar) day.clone(), true);
        assertEquals(48, slots12.length);
        assertEquals("12:00 AM", slots12[0][0]);
        assertEquals("11:30 PM", slots12[47][0]);
        assertEquals("00:00", slots24[0][0]);
        // Slot 27 is 27 × 30 minutes after midnight, which is 13:30.
        assertEquals("13:30", slots24[27][0]);
        long midnight = new GregorianCalendar(2026, Calendar.MARCH, 3).getTimeInMillis() / 1000;
        for (int i = 0; i < 48; i++) {
            // Column 1 holds each slot's epoch seconds: midnight plus i × 1800.
            assertEquals(midnight + i * 1800L, Long.parseLong(slots24[i][1]));
        }
    }

    @Test
    public void todayAndTomorrowRangesFollowEachOther() {
        long[] today = TimeUtils.getTodayRange();
        long[] tomorrow = TimeUtils.getTomorrowRange();
        // Today's range ends at 23:59, one minute before tomorrow starts, which is 23 × 3600 + 59
        // × 60 = 86340 seconds after its start.
        assertEquals(today[0] + 23 * 3600 + 59 * 60, today[1]);
        assertEquals(today[1] + 60, tomorrow[0]);
        assertEquals(TimeUtils.getStartOfTomorrow() / 1000, tomorrow[0]);
        assertEquals(tomorrow[0], TimeUtils.getEpochAtDayOffset(1, 0, 0));
    }
}
