/*
 * Turns a reminder alarm broadcast into a system notification. onReceive reads the reminder fields
 * from the "ALARM_OBJECT" bundle. When both show-image fields are non-empty, it fetches the image
 * with Glide and posts the notification from the load callback; otherwise it posts the
 * notification at once without a picture. showNotification adds a toast, the expanded style,
 * pre-Oreo sound and vibration, and a tap action that opens the program guide over a synthetic
 * back stack. ReminderManager.cleanupReminders runs right after either path starts; in the image
 * case it does not wait for the load to finish.
 */
package com.solnelix.services;

import app.data.ServiceUrls;

import app.data2.ReminderDao;

import app.schedule.ReminderManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.ProgramFull;
import com.solnelix.models.Reminder;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.MainActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.StationListingsActivity;

import java.util.ArrayList;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // All the reminder extras are read from this one nested bundle rather than from the intent
        // itself.
        final Bundle args = intent.getBundleExtra("ALARM_OBJECT");

        String showImageDirectory = args.getString("ALARM_IMG_SHOW_DIR", "");
        String showImageName = args.getString("ALARM_IMG_SHOW_NAME", "");

        CustomTarget target;
        // Both parts must be non-empty, or the plain notification is used. Example: directory
        // "shows" and name "a.jpg" give the resource base URL followed by "shows/a.jpg".
        if (!"".equals(showImageDirectory) && !"".equals(showImageName)) {
            String imageUrl = ServiceUrls.buildUrl(ServiceURL.RESOURCE_URL, context) + showImageDirectory + "/" + showImageName;

            // DATA caches the downloaded source bytes on disk, and fitCenter scales the image to
            // fit inside the target size without cropping.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).fitCenter();

            // Requests a bitmap of at most 300 by 400 pixels. The notification is posted from
            // whichever callback fires, success or failure.
            target = new CustomTarget(300, 400){
                Handler handler = new Handler(Looper.getMainLooper());
                CustomTarget target = this;
                public void showBitmap(Bitmap bitmap, Transition transition) {
                    showNotification(context, args, bitmap);
                }

                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    showBitmap((Bitmap) resource, transition);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // The clear is posted to the main looper instead of running here, because
                    // Glide does not allow a request to be cleared from inside its own target
                    // callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(context).clear(target);
                        }
                    });
                    showNotification(context, args, null);
                }

                // Nothing to release, since the bitmap is handed straight to showNotification in
                // onResourceReady.
                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            };
            // Asynchronous: onReceive carries on and returns, and the notification appears later
            // from one of the callbacks.
            Glide.with(context).asBitmap().apply(options).load(imageUrl).into(target);
        } else {
            showNotification(context, args, null);
        }

        ReminderManager reminderManager = new ReminderManager(context);
        reminderManager.cleanupReminders();
    }

    /**
     * Builds and posts the notification for one reminder. A non-null bitmap selects
     * BigPictureStyle; null selects BigTextStyle with the launcher icon as the large icon.
     */
    private void showNotification(Context context, final Bundle args, Bitmap bitmap) {
        String stationId = args.getString("ALARM_STATIONID", "");
        long autoId = args.getLong("ALARM_PROGRAM_AUTOID", 0);
        String title = args.getString("ALARM_TITLE", "");
        String subTitle = args.getString("ALARM_DES", "");
        String expandedMessage = args.getString("ALARM_BIG_TEXT", "");

        // Long.hashCode folds the id to an int as (int)(autoId ^ (autoId >>> 32)), so autoId 42
        // gives 42. The same id serves as notification id and PendingIntent request code, so a
        // repeat alarm for the same program replaces the earlier notification and its tap action.
        int id = Long.valueOf(autoId).hashCode();
        Toast.makeText(context, title + " " + subTitle, Toast.LENGTH_LONG).show();

        // retrieve notification prefs
        SharedPreferences preferences = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);

        boolean isBigPicture = false;
        Bitmap largeBitmap = bitmap;
        if (bitmap == null) {
            largeBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        } else {
            isBigPicture = true;
        }

        int iconTint = ContextCompat.getColor(context, R.color.notification_tint);
        Uri ringtone = null;
        boolean isVibrate = true;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_DEFAULT_DUP");
        builder.setContentTitle(title)
                .setContentText(subTitle)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(largeBitmap)
                .setAutoCancel(true)
                .setColor(iconTint);

        if (isBigPicture) {
            // bigLargeIcon(null) hides the large icon in the expanded view so the picture is not
            // shown twice.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeBitmap).setSummaryText(subTitle).bigLargeIcon(null));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(expandedMessage).setBigContentTitle(title).setSummaryText(subTitle));
        }

        // Set sound and vibration only on pre-Oreo devices;
        // newer versions use the notification channel
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The stored value "Default" maps to the system notification sound setting. An empty
            // string means silent, so no sound is set.
            String defValue = "Default";
            String ringtoneString = preferences.getString("pref_notifications_ringtone", defValue);
            if (defValue.equals(ringtoneString)) {
                ringtoneString = "content://settings/system/notification_sound";
            }

            // Setup sound
            if (!"".equals(ringtoneString)) {
                try {
                    ringtone = Uri.parse(ringtoneString);
                } catch (Exception e) {
                    e.printStackTrace();
                    ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            if (ringtone != null) {
                builder.setSound(ringtone);
            }

            // Setup vibration
            isVibrate = preferences.getBoolean("pref_notifications_vibrate", true);
            if (isVibrate) {
                // The pattern alternates off and on durations in milliseconds, starting with a
                // delay: wait 100, vibrate 200, wait 300, vibrate 400, wait 500, vibrate 400.
                builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400});
            }
        }

        // The database is opened only for this lookup. The reminder supplies both the program
        // handed to the guide screen and the guide's title.
        ReminderDao reminderDao = new ReminderDao(context);
        reminderDao.openDatabase();
        Reminder reminder = reminderDao.getReminderByAutoId(autoId);
        reminderDao.closeDatabase();

        ArrayList<ProgramFull> update = new ArrayList<>();
        update.add(new ProgramFull(reminder));

        Intent intent = new Intent(context, MainActivity.class);

        Intent stationIntent = new Intent(context, StationListingsActivity.class);
        stationIntent.putExtra("STATION_ID", stationId);
        stationIntent.putExtra("numberDay", 0);

        Intent guideIntent = new Intent(context, GuideActivity.class);
        guideIntent.putExtra("GUIDE_REQUEST_TYPE", "PROGRAM");
        guideIntent.putExtra("GUIDE_NAVIGATION_PROGRAMS", update);
        guideIntent.putExtra("GUIDE_PAGER_TITLE_SOURCE", 0);
        guideIntent.putExtra("GUIDE_ACTIVITY_TITLE", reminder.getProgramTitle());
        guideIntent.putExtra("GUIDE_NAVIGATION_POSITION", 0);

        // Back stack on tap: MainActivity's declared parents, then MainActivity, then this
        // station's listings for day 0, with the guide for this program on top. Back from the
        // guide therefore returns to the listings and then to the main screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        stackBuilder.addNextIntent(stationIntent);
        stackBuilder.addNextIntent(guideIntent);
        // FLAG_IMMUTABLE exists from API 23 (M), so older versions get 0 and only
        // FLAG_UPDATE_CURRENT.
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        id,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                immutableFlag
                );
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    private int getNotificationIcon() {
        return R.drawable.ic_stat_notification;
    }
}
