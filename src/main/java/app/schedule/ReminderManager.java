package app.schedule;

import app.data2.ReminderDao;
import app.data2.StationDao;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.solnelix.models.Program;
import com.solnelix.models.Reminder;
import com.solnelix.models.ShowReminder;
import com.solnelix.models.Station;
import com.solnelix.services.AlarmReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Reminder rows and their alarms are kept in step through parentProgramId. Rows are stored with
 * "0", cleanupReminders switches a row to "1" just before setting its alarm, and
 * scheduleTodayReminders re-arms only rows marked "1".
 */
public class ReminderManager {
    private Context context;

    /**
     * Constructor para sa ReminderManager class
     * 
     * @param context Application context na gagamitin para sa mga database at alarm operations
     */
    public ReminderManager(Context context) {
        this.context = context;
    }

    /**
     * Suriin kung ang app ay may permiso para magpadala ng notifications
     * Para sa Android 8.0+ (API 26+), sinusuri ang bawat channel para sa importance level
     * Para sa mga lumang bersyon, gumagamit ng backward compatible method
     * 
     * @return true kung may permiso ang app na magpadala ng notifications, false kung wala
     */
    public boolean canPostNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Makakuha ng default na NotificationManager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // When the service is unavailable the check falls through and reports true.
            if (notificationManager != null) {
                if (!notificationManager.areNotificationsEnabled()) {
                    return false;
                }

                // Kapag may channel na naka-block ng user (importance level 0), hindi makapagpapadala ng notifications
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                // A single channel blocked by the user makes the whole check false, whichever
                // channel a reminder would use.
                for (NotificationChannel channel : channels) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return false;
                    }
                }
            }

            // Para sa mga bersyon bago ng Android 8.0 Oreo
        } else {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            if (!notificationManagerCompat.areNotificationsEnabled())
                return false;
        }
        return true;
    }

    /**
     * Suriin ang permiso ng POST_NOTIFICATIONS sa Android 13+ (API 33+)
     * 
     * @return true kapag may permiso sa POST_NOTIFICATIONS sa Android 13+,
     *         o para sa mga mas lumang bersyon ng Android, laging true
     */
    public boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        // Para sa mga lumang bersyon ng Android, ang notification permission ay hindi pa kinakailangan ng user.
        return true;
    }

    /**
     * Suriin kung pinapayagang mag-iskedyul ng eksaktong alarm sa Android 12+ (API 31+)
     * 
     * @return true kapag pinahihintulutang mag-iskedyul ng eksaktong alarm, false kung hindi
     */
    public boolean canScheduleAlarms() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms();
        }
        return true;// Allowed by default for older Android versions
    }

    /**
     * Kanselahin ang alarm para sa isang paalala
     * 
     * @param programAutoId Ang autoId ng programa na ang alarm ay kakanselahin
     */
    public void cancelAlarm(long programAutoId) {
        // Kanselahin ang alarm
        int autoId = Long.valueOf(programAutoId).hashCode();
        // The request code and the Intent target must match those built in setAlarm. PendingIntent
        // matching ignores extras, so this finds the scheduled alarm without its bundle.
        // Long.hashCode folds the two halves, so 42 stays 42, and ids with equal hashes share one
        // alarm.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi;
        // Android 12 and later require a mutability flag on a PendingIntent, and FLAG_IMMUTABLE
        // exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pi = PendingIntent.getBroadcast(context, autoId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pi = PendingIntent.getBroadcast(context, autoId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pi);
    }

    /**
     * Tanggalin ang isang partikular na paalala ng programa
     * Kinakansela ang alarm at tinatanggal ang data ng paalala mula sa database
     * 
     * @param programAutoId Ang autoId ng programa na ang paalala ay gustong tanggalin
     */
    public void deleteReminder(long programAutoId) {
        // The alarm is cancelled before the row is deleted. cleanupReminders runs last so another
        // pending reminder can take the freed place among the next alarms.
        cancelAlarm(programAutoId);

        ReminderDao reminderDao = new ReminderDao(context);
        reminderDao.openDatabase();
        reminderDao.deleteReminderByAutoId(programAutoId);
        reminderDao.closeDatabase();

        //Delete/clean reminders that have passed their alert time
        cleanupReminders();
    }

    /**
     * I-save ang reminder ng user at i-iskedyul ang mga susunod na alarm
     *
     * @param reminder   Reminder data ng user
     * @param setMinutes Ilang minuto bago magsimula ang programa dapat tumunog ang paalala
     */
    public void saveReminder(Reminder reminder, int setMinutes) {
        // The station may be missing. The else branch then stores an empty call sign and number 0,
        // and a number of 0 drops the "(nn)" part from the notification text.
        StationDao stationDao = new StationDao(context, true);
        stationDao.open();
        Station station = stationDao.getStation(reminder.getStationId());
        stationDao.close();

        // "0" marks the row as having no alarm yet. This also overwrites the value on the caller's
        // reminder object.
        reminder.setParentProgramId("0");

        //Ise-save namin ang programa sa reminders table
        ReminderDao reminderDao = new ReminderDao(context);

        ContentValues values = new ContentValues();
        values.put("programId", reminder.getProgramId());
        values.put("stationId", reminder.getStationId());
        values.put("programTitle", reminder.getProgramTitle());
        values.put("programSubtitle", reminder.getProgramSubtitle());
        values.put("startTimeUTC", reminder.getStartTime());
        values.put("endTimeUTC", reminder.getEndTime());
        values.put("programAiringType", reminder.getProgramAiringType());
        values.put("programCategory", reminder.getProgramCategory());
        values.put("programRating", reminder.getProgramRating());
        values.put("programAutoId", reminder.getProgramAutoId());
        values.put("parentProgramId", reminder.getParentProgramId());
        values.put("tvObjectId", reminder.getTvObjectId());
        values.put("seasonNumber", reminder.getSeason());
        values.put("episodeNumber", reminder.getEpisode());


        if (station != null) {
            values.put("stationCallSign", station.getCallSign());
            values.put("stationNumber", station.getStationNumber());
            values.put("stationImgDir", station.getStationImgDir());
            values.put("stationImgName", station.getStationImgName());
        } else {
            values.put("stationCallSign", "");
            values.put("stationNumber", 0);
            values.put("stationImgDir", "");
            values.put("stationImgName", "");
        }

        values.put("showImgDir", reminder.getShowImgDir());
        values.put("showImgName", reminder.getShowImgName());

        values.put("isAutoSet", reminder.getIsAutoSet());

        //The reminder time that the user has set, stored in seconds.
        values.put("programReminderBefore", setMinutes * 60);

        // setMinutes is stored in seconds, so 15 becomes 900. That is the unit subtracted from
        // startTimeUTC when the alarm time is computed.
        reminderDao.openDatabase();
        reminderDao.insertReminder(values);
        // No alarm is set in this method. The row gets one only when cleanupReminders, which opens
        // its own ReminderDao, finds it among the next pending reminders.
        reminderDao.closeDatabase();

        //Delete/clean reminders that have passed their alert time
        cleanupReminders();
    }

    /**
     * Inserts a reminder for a program of a show into the given (already opened) reminder database.
     * The reminder is marked as automatically set.
     *
     * @param show        the show reminder that supplies the station data and the reminder time
     * @param program     the program to be reminded of
     * @param reminderDao the opened reminder database
     */
    public void insertShowReminder(ShowReminder show, Program program, ReminderDao reminderDao) {
        // Marks the row as having no alarm yet and changes the caller's program object as well.
        program.setParentProgramId("0");

        ContentValues values = new ContentValues();
        values.put("programId", program.getProgramId());
        values.put("stationId", program.getStationId());
        values.put("programTitle", program.getProgramTitle());
        values.put("programSubtitle", program.getProgramSubtitle());
        values.put("startTimeUTC", program.getStartTime());
        values.put("endTimeUTC", program.getEndTime());
        values.put("programAiringType", program.getProgramAiringType());
        values.put("programCategory", program.getProgramCategory());
        values.put("programRating", program.getProgramRating());
        values.put("programAutoId", program.getProgramAutoId());
        values.put("parentProgramId", program.getParentProgramId());
        values.put("tvObjectId", program.getTvObjectId());
        values.put("seasonNumber", program.getSeason());
        values.put("episodeNumber", program.getEpisode());


        values.put("stationCallSign", show.getOnScreenCallSign());
        values.put("stationNumber", show.getStationNumber());
        values.put("stationImgDir", show.getStationImgDir());
        values.put("stationImgName", show.getStationImgName());
        values.put("showImgDir", show.getShowImgDir());
        values.put("showImgName", show.getShowImgName());

        values.put("isAutoSet", 1);

        // Stored as given, with no minutes-to-seconds step as in saveReminder, so
        // getReminderBefore must already be in seconds.
        values.put("programReminderBefore", show.getReminderBefore());

        // The DAO is neither opened nor closed here and cleanupReminders is not called. Rows
        // inserted this way get alarms only from a later cleanupReminders call.
        reminderDao.insertReminder(values);
    }

    /**
     * Muling iniiskedyul ang mga alarm ng mga paalalang paparating pa at may nakatakda nang alarm
     * (parentProgramId na "1"), pagkatapos ay nililinis ang mga lumang paalala.
     *
     * @param context Context na gagamitin para sa database
     */
public void scheduleTodayReminders(Context context) {

    long epochSeconds = TimeUtils.getCurrentEpochSeconds();

    // Only the database uses the context parameter. setAlarm and cleanupReminders use the context
    // passed to the constructor.
    ReminderDao reminderDao = new ReminderDao(context);
    reminderDao.openDatabase();

    List<Reminder> reminders = reminderDao.getUpcomingReminders(epochSeconds);

    reminderDao.closeDatabase(); // Close after fetching

    for (Reminder reminder : reminders) {

        // Only reminders whose alarm was already set are re-armed. setAlarm reuses the same
        // request code, so each call replaces the earlier alarm instead of adding one.
        if ("1".equals(reminder.getParentProgramId())) {
            String notificationTitle = reminder.getProgramTitle();
            // A whole station number is printed with two digits and any other number as it is, so
            // 7.0 becomes "(07)" and 7.1 stays "(7.1)". A number of 0 or less prints nothing.
            String notificationDes = reminder.getStartTimeWithMeridiem() + " on " + reminder.getCallSign() + (reminder.getStationNumber() > 0 ? " (" + (reminder.getStationNumber() % 1 == 0 ? String.format(Locale.US, "%02.0f", reminder.getStationNumber()) : reminder.getStationNumber()) + ")" : "");
            String description = "";

            // Season 2, episode 5 and subtitle "Pilot" give "Season 2, Episode 5: Pilot". With no
            // season and no subtitle the category is used instead.
            if (reminder.getSeason() > 0) {
                if (reminder.getEpisode() > 0) {
                    description += "Season " + reminder.getSeason() + ", Episode " + reminder.getEpisode();
                } else {
                    description += "Season " + reminder.getSeason();
                }
            }

            if (!"".equals(reminder.getProgramSubtitle())) {
                description += ("".equals(description) ? "" : ": ") + reminder.getProgramSubtitle();
            }
            if ("".equals(description) && !"".equals(reminder.getProgramCategory())) {
                description = reminder.getProgramCategory();
            }

            // Start time and reminderBefore are both in seconds, so a start of 72000 with 900
            // before gives an alert at 71100.
            long timeInSeconds = reminder.getStartTime() - reminder.getReminderBefore();

            Bundle alarmBundle = new Bundle();
            alarmBundle.putString("ALARM_STATIONID", reminder.getStationId());
            alarmBundle.putLong("ALARM_PROGRAM_AUTOID", reminder.getProgramAutoId());
            alarmBundle.putString("ALARM_TITLE", notificationTitle);
            alarmBundle.putString("ALARM_DES", notificationDes);
            alarmBundle.putString("ALARM_BIG_TEXT", description);
            alarmBundle.putString("ALARM_IMG_SHOW_DIR", reminder.getShowImgDir());
            alarmBundle.putString("ALARM_IMG_SHOW_NAME", reminder.getShowImgName());
            String eProgramId = "";
            // eprogramId is filled only when both season and episode are above 0, and stays empty
            // otherwise.
            if (reminder.getSeason() > 0 && reminder.getEpisode() > 0) {
                eProgramId = reminder.getProgramId();
            }
            long requestStartTime = reminder.getStartTime();

            alarmBundle.putString("tvObjectId", reminder.getTvObjectId());
            alarmBundle.putString("eprogramId", eProgramId);
            alarmBundle.putString("programId", reminder.getProgramId());
            alarmBundle.putLong("requestStartTime", requestStartTime);


            setAlarm(TimeUtils.epochToCalendar(timeInSeconds), reminder.getProgramAutoId(), alarmBundle);
        }
    }

    // cleanupReminders then deletes expired rows and arms the next pending reminders still marked
    // "0".
    cleanupReminders();
}

    /**
     * Nagtatakda ng alarm na magpapadala ng broadcast sa AlarmReceiver sa ibinigay na oras.
     *
     * Ang hash ng programAutoId ang ginagamit na request code ng PendingIntent, kaya iisa lamang
     * ang alarm para sa bawat programa.
     *
     * @param calendar    Ang oras ng alarm.
     * @param programAutoId Ang programAutoId ng programa na ang reminder ay ginawa.
     * @param alarmBundle Ang data ng notification na ipapasa sa AlarmReceiver.
     */
    public void setAlarm(Calendar calendar, long programAutoId, Bundle alarmBundle) {
        // This must stay the same hash as in cancelAlarm, or cancelling no longer reaches this
        // alarm.
        int autoId = Long.valueOf(programAutoId).hashCode();

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        
        alarmIntent.putExtra("ALARM_OBJECT", alarmBundle);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_UPDATE_CURRENT swaps the extras of an existing matching PendingIntent for this
            // bundle, so a rescheduled alarm carries the newest notification text.
            pendingIntent = PendingIntent.getBroadcast(context, autoId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, autoId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        if (alarmManager != null) {
            if (canScheduleAlarms()) { // Sa Android 12 (API 31) o mas mataas, maaari lamang mag-iskedyul ng eksaktong alarm kung pinayagan ng user.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Sa mga Samsung device simula Android 9, setAlarmClock ang ginagamit.
                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent);
                    alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
                    } else {
                        // Hindi mga Samsung device.
                        // I-schedule ang alarm upang tumunog kahit naka-Doze ang device.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                } else {
                    // setExactAndAllowWhileIdle does not exist below API 23, so the alarm-clock
                    // call is used there.
                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pendingIntent);
                    alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
                }
            } else { // Walang permiso para sa eksaktong alarm: tumunog sa loob ng 15 minutong window na nagsisimula 10 minuto bago ang oras.
                // The window runs from 10 minutes before to 5 minutes after the requested time, so
                // a 20:00 alert may fire anywhere from 19:50 to 20:05.
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() - 600000L, 900000L, pendingIntent);
            }
        }
    }

        /**
     * Tinatanggal ang mga lumang paalala, at itinatakda ang alarm ng susunod na mga paalala
     * na wala pang nakatakdang alarm.
     */
    public void cleanupReminders() {
        long epochSeconds = TimeUtils.getCurrentEpochSeconds();

        ReminderDao reminderDao = new ReminderDao(context);
        reminderDao.openDatabase();

        // Below, nextEpisode and reminderTime are reused as alert times in epoch seconds, each a
        // start time minus its reminderBefore.
        long nextEpisode = 0;
        long reminderTime = 0;

        //1. Tanggalin ang mga lumang paalala
        int rowsDeleted = reminderDao.deleteExpiredReminders();
        Log.v("Reminder cleaner", "Old reminder are deleted: " + rowsDeleted);

        //2. Kunin ang 2 susunod na pending na paalala; kung magkalapit ang oras nila (wala pang 30 minuto), kunin din ang kasunod
        List<Reminder> pendingReminders = reminderDao.getPendingAlarms(epochSeconds, 2);
        // With fewer than two pending reminders the list is armed as returned, without the extra
        // look-ahead.
        if (pendingReminders.size() == 2) {
            nextEpisode = pendingReminders.get(0).getStartTime();
            reminderTime = pendingReminders.get(0).getReminderBefore();

            nextEpisode = nextEpisode - reminderTime;
        
            reminderTime = pendingReminders.get(1).getStartTime();
            reminderTime = reminderTime - pendingReminders.get(1).getReminderBefore();

            // A third reminder is fetched only when the second alert comes strictly after the
            // first and less than 1800 s later. Alerts at 1000 and 1600 differ by 600, so one more
            // reminder pending from 2800 on is queried. Equal alert times skip the extra fetch.
            if(reminderTime > nextEpisode && (reminderTime-nextEpisode) < 1800L) {
                long epoch;
                epoch = nextEpisode+1800L;

                List<Reminder> laterReminders = reminderDao.getPendingAlarms(epoch, 1);

                // At most one extra reminder is added, so at most three alarms are armed per call.
                if(laterReminders.size() == 1)
                    pendingReminders.addAll(laterReminders);
            }
        }

        //3. Itakda ang alarm ng mga paalalang ito
        for (Reminder reminder : pendingReminders) {
            //Ang mga paalala lamang na wala pang nakatakdang alarm ang iiskedyul
            if (!"1".equals(reminder.getParentProgramId())) {
                // Marking the row before setAlarm keeps later calls from arming it again and lets
                // scheduleTodayReminders re-arm it.
                reminderDao.setReminderParentProgramId(reminder.getProgramAutoId(), "1");

                String notificationTitle = reminder.getProgramTitle();
                String notificationDes = reminder.getStartTimeWithMeridiem() + " on " + reminder.getCallSign() + (reminder.getStationNumber() > 0 ? " (" + (reminder.getStationNumber() % 1 == 0 ? String.format(Locale.US, "%02.0f", reminder.getStationNumber()) : reminder.getStationNumber()) + ")" : "");
                String description = "";

                if (reminder.getSeason() > 0) {
                if (reminder.getEpisode() > 0) {
                description += "Season " + reminder.getSeason() + ", Episode " + reminder.getEpisode();
                } else {
                description += "Season " + reminder.getSeason();
                    }
                }

                if (!"".equals(reminder.getProgramSubtitle())) {
                description += ("".equals(description) ? "" : ": ") + reminder.getProgramSubtitle();
                }
                if ("".equals(description) && !"".equals(reminder.getProgramCategory())) {
                description = reminder.getProgramCategory();
                }

                long timeInSeconds = reminder.getStartTime() - reminder.getReminderBefore();

                Bundle alarmBundle = new Bundle();
                alarmBundle.putString("ALARM_STATIONID", reminder.getStationId());
                alarmBundle.putLong("ALARM_PROGRAM_AUTOID", reminder.getProgramAutoId());
                alarmBundle.putString("ALARM_TITLE", notificationTitle);
                alarmBundle.putString("ALARM_DES", notificationDes);
                alarmBundle.putString("ALARM_BIG_TEXT", description);
                alarmBundle.putString("ALARM_IMG_SHOW_DIR", reminder.getShowImgDir());
                alarmBundle.putString("ALARM_IMG_SHOW_NAME", reminder.getShowImgName());
                String eProgramId = "";
                if (reminder.getSeason() > 0 && reminder.getEpisode() > 0) {
                eProgramId = reminder.getProgramId();
                }
                long requestStartTime = reminder.getStartTime();
                alarmBundle.putString("tvObjectId", reminder.getTvObjectId());
                alarmBundle.putString("eprogramId", eProgramId);
                alarmBundle.putString("programId", reminder.getProgramId());
                alarmBundle.putLong("requestStartTime", requestStartTime);


                setAlarm(TimeUtils.epochToCalendar(timeInSeconds), reminder.getProgramAutoId(), alarmBundle);
            }
        }

        // The DAO stays open through the loop because setReminderParentProgramId runs on it for
        // each reminder.
        reminderDao.closeDatabase();
    }
}
