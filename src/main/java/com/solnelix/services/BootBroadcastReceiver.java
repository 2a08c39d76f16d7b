/*
 * On each broadcast it receives, it reschedules today's reminders when alarms may be scheduled. On
 * ACTION_MY_PACKAGE_REPLACED it also sets upgrade-check flags in "UTILS_PREFERENCE" for headend
 * ids that are 1 to 9 characters long; here these flags are only ever set to true.
 */
package com.solnelix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.schedule.ReminderManager;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderManager reminderManager = new ReminderManager(context);

        if (reminderManager.canScheduleAlarms()) {
            reminderManager.scheduleTodayReminders(context);
        }

        // After a package update, flag short headend ids for the upgrade check
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            SharedPreferences prefs = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            String headendID = prefs.getString("UTILS_HEADEND_ID", "");
            // A length of 1 to 9 qualifies. An empty id, or one of 10 or more characters, leaves
            // the flag as it was.
            if ((headendID.length() > 0) && (headendID.length() < 10)) {
                edit.putBoolean("STARTUP_CHECK_V2_UPGRADE_ACTION", true);
                edit.apply();
            }


            boolean hasCustomLineupData = prefs.getBoolean("UTILS_IS_HAS_DATA_LINEUP_CUSTOM", false);
            if (hasCustomLineupData) {
                String customHeadendID = prefs.getString("UTILS_CUSTOM_HEADEND_ID", "");
                // Only when a custom lineup has data: the custom flag is set if either the custom
                // id or the main id is short.
                if (((customHeadendID.length() > 0) && (customHeadendID.length() < 10))
                        || (headendID.length() > 0) && (headendID.length() < 10)) {
                    edit.putBoolean("STARTUP_CUSTOM_CHECK_V2_UPGRADE_ACTION", true);
                    edit.apply();
                }
            }
        }
    }
}
