/*
 * Saves the current channel lineup, its stations, show reminders and episode tracking into one
 * serialized TransferObject in a document the user picks, and restores such a file later. Backup
 * goes from startBackup to a create-document picker, then through onBackupFilePicked to
 * writeBackup, which reads preferences and both databases and writes the object to the chosen Uri.
 * Restore goes from openBackupFilePicker through onRestoreFilePicked to readBackupDetails, which
 * deserializes on a worker thread and stores the result in backupData on the main thread.
 * showRestoreConfirmation and applyRestore then consume backupData, rewrite preferences and
 * tables, and restart the app at MainActivity. No click listeners are set here, so the caller of
 * these public methods decides their order.
 */
package app.fragments;

import app.data2.ReminderDao;
import app.data2.ReminderDatabaseManager;
import app.data2.StationDao;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.solnelix.models.Headend;
import com.solnelix.models.LocationInfo;
import com.solnelix.models.Reminder;
import com.solnelix.models.TransferObject;
import com.solnelix.tvlistings.MainActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupRestoreFragment extends Fragment {
    View rootView;
    Button restoreButton;
    Button openBackupButton;
    Button createBackupButton;
    TextView restoreStatusText;
    TextView backupStatusText;

    /**
     * Set only by the main-thread handler in readBackupDetails, and overwritten on every read. It
     * stays null until a file has been read and becomes null again for a rejected file. While it
     * is null, showRestoreConfirmation shows nothing and applyRestore restores nothing.
     */
    TransferObject backupData = null;

    //For backup
    String backupFileName = "tvlistingsUSA.tvs";
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both launchers are registered as field initializers, while the fragment is being
     * constructed. The Activity Result API requires registration before the fragment is started;
     * registering later, for example in a click handler, throws.
     */
    final ActivityResultLauncher<Intent> openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // A cancelled picker returns a non-OK code and is ignored, so the status text keeps
            // whatever it showed before.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                onRestoreFilePicked(data);
            }
        }
    });

    final ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // As with the open picker, a cancelled save dialog changes nothing; only RESULT_OK
            // reaches writeBackup.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                onBackupFilePicked(data);
            }
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        // The view is inflated once and cached in rootView. When the fragment's view is recreated,
        // the same buttons and status texts come back with their enabled state and messages
        // intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_backup_restore, container, false);
            openBackupButton = rootView.findViewById(R.id.btn_restore);
            restoreButton = rootView.findViewById(R.id.btn_apply_restore);
            restoreStatusText = rootView.findViewById(R.id.tv_restore_status);

            createBackupButton = rootView.findViewById(R.id.btn_backup);
            backupStatusText = rootView.findViewById(R.id.tv_backup_status);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void openBackupFilePicker() {
        // Select file to open for restore
        Intent action = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        action.addCategory(Intent.CATEGORY_OPENABLE);
        // This is the same wildcard type that launchCreateDocument uses, so files saved by this
        // screen are offered for selection.
        action.setType("application/*");
        openDocumentLauncher.launch(action);
    }

    public void startBackup() {
        launchCreateDocument(); //Show Save File Dialog
    }

    /**
     * Reads the file on a background thread because opening and deserializing a content Uri can
     * block. The result is handed back through a Handler bound to the main looper, so views and
     * backupData are only touched on the UI thread.
     */
    public void readBackupDetails(final Uri uri) {
        Thread thread = new Thread(new Runnable() {
            // The Handler is built when the Runnable is constructed, but it is given the main
            // looper explicitly, so handleMessage always runs on the UI thread.
            private final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    String backupDetails = data.getString("backupDetails", "");
                    backupData = (TransferObject) data.getSerializable("transferObject");

                    // An empty string marks a failed read, because run() only builds the text when
                    // an object came back. On success the open button is disabled, so one file is
                    // picked per visit, and the apply button is enabled.
                    if (!"".equals(backupDetails)) {
                        openBackupButton.setEnabled(false);
                        restoreStatusText.setText(backupDetails);
                        restoreButton.setEnabled(true);
                    } else {
                        restoreStatusText.setText(getResources().getString(R.string.backup_restore_invalid_file));
                        restoreButton.setEnabled(false);
                    }
                }
            };

            @Override
            public void run() {

                TransferObject transferObject = readTransferObject(uri);
                String backupDetails = "";

                if(transferObject != null) {
                    // For a non-custom backup with headend title "Cable (HD)" and 120 stations,
                    // the text reads "Backup file created on (<time text>)", then "Lineup Name:
                    // Cable (HD)", then "Total channel: 120". A custom lineup shows the fixed
                    // label instead of the title.
                    backupDetails = "Backup file created on (" + transferObject.getTimeText() + ")" +
                            "\nLineup Name: " + (transferObject.isCustomLineup() ? "Custom Channel Lineup" : transferObject.getHeadendTitle())+
                            "\nTotal channel: " + transferObject.getStations().size();
                }

                //Thread Handler Msg
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("backupDetails", backupDetails);
                // A null object is placed in the Bundle as well, so the handler sets backupData to
                // null for an unreadable file.
                bundle.putSerializable("transferObject", transferObject);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Locale.US keeps the month abbreviation in English and the digits in ASCII whatever the
     * device locale. The result is month, day, four-digit year, then 24-hour hour, minute and
     * second, all joined with dashes, which suits a file name.
     */
    public String createTimestamp() {
        DateFormat df = new SimpleDateFormat("MMM-dd-yyyy-HH-mm-ss", Locale.US);
        Date today = new Date();
        return df.format(today);
    }

    /**
     * A null intent does nothing. A null Uri disables restore and reports an invalid file without
     * starting a read.
     */
    public void onRestoreFilePicked(Intent data) {
        if(data != null) {
            // Getting the URI of the selected file and passing it to the readBackupDetails method.
            Uri backupFileUri = data.getData();
            if(backupFileUri != null) {
                restoreStatusText.setVisibility(View.VISIBLE);
                // The "reading" message stays visible until the background read finishes and its
                // handler replaces it.
                restoreStatusText.setText(getResources().getText(R.string.backup_restore_reading_file));
                readBackupDetails(backupFileUri);
            } else {
                restoreButton.setEnabled(false);
                restoreStatusText.setVisibility(View.VISIBLE);
                restoreStatusText.setText(getResources().getText(R.string.backup_restore_invalid_file));
            }
        }
    }

    /**
     * A missing Uri disables the backup button for this visit and shows the disabled message
     * instead of writing anything.
     */
    public void onBackupFilePicked(Intent data) {
        if(data != null) {
            Uri backupFileUri = data.getData();
            if(backupFileUri != null) {
                writeBackup(backupFileUri);
            } else {
                createBackupButton.setEnabled(false);
                backupStatusText.setVisibility(View.VISIBLE);
                backupStatusText.setText(getResources().getText(R.string.backup_disabled));
            }
        }
    }

    /**
     * Returns the deserialized backup, or null on any failure; callers treat null as an invalid
     * file. The stream comes from the content resolver, so any document-provider Uri works.
     * try-with-resources closes both streams.
     */
    public TransferObject readTransferObject(Uri uri) {
        TransferObject transferObject = null;

        File sdCard = requireActivity().getExternalFilesDir(null);
        try (InputStream is = requireActivity().getContentResolver().openInputStream(uri);
             ObjectInputStream ois = new ObjectInputStream(is) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     // A backup holds only the lineup models and their lists
                     if (!desc.getName().startsWith("com.solnelix.models.") && !"java.util.ArrayList".equals(desc.getName())) {
                         throw new InvalidClassException(desc.getName(), "not part of a backup");
                     }
                     return super.resolveClass(desc);
                 }
             }) {
            // The cast throws ClassCastException if the root object is some other models class.
            // The generic catch below handles it, and the result stays null.
            transferObject = (TransferObject) ois.readObject();
        } catch (InvalidClassException e) {
            //Invalid file
        } catch (Exception e) {
            // I/O errors, unknown classes and wrong root types are logged and all produce null,
            // just like rejected classes.
            e.printStackTrace();
        }

        return transferObject;
    }

    /**
     * Shows a confirmation dialog before restoring the selected backup
     */
    public void showRestoreConfirmation() {
        // Does nothing until a valid backup has been read.
        if(backupData != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            //Positive Button
            dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    ((SettingsActivity) getActivity()).showRestoreProgress();
                    // The progress dialog is shown before the worker starts; applyRestore's
                    // handler dismisses it. Both calls cast the host to SettingsActivity.
                    applyRestore();
                }
            });
            //Negative Button
            dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Uses the same time text as the details shown after reading, so the user confirms the
            // file they saw.
            dialog.setMessage("Do you want to restore channel lineup from selected backup file (generated on "+backupData.getTimeText()+")? This action cannot be undone.")
                    .setTitle("Restore");

            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Does all restore work on a worker thread in a fixed order. First it cancels alarms for
     * upcoming reminders while the old reminder data is still in place. Then it writes
     * preferences, resets the reminder database singleton, replaces the station table, and saves
     * reminders and episodes. Last it always posts to the main thread, which dismisses progress
     * and restarts the app.
     */
    public void applyRestore() {
        final Thread thread = new Thread(new Runnable() {
            // The message is sent whether or not anything was restored, so the app restarts either
            // way. NEW_TASK with CLEAR_TASK removes the existing activities, so MainActivity
            // starts fresh on the restored preferences and tables.
            private final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    ((SettingsActivity)getActivity()).dismissProcessingDialog();
                    getActivity().finish();

                    //Restart app with MainActivity
                    TaskStackBuilder.create(getActivity())
                            .addNextIntent(new Intent(getActivity(), MainActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            .startActivities();
                }
            };

            @Override
            public void run() {
                // A backup with no stations skips every write, but control still reaches the
                // restart message below.
                if(backupData != null && backupData.getStations().size() > 0) {

                    //Cancel Pending Reminders
                    try {
                        // Upcoming reminders are read from the current database so their alarms
                        // can be cancelled by program auto id before the reminder data is
                        // overwritten. A failure in this step is logged and the restore continues.
                        ReminderDao reminderDao = new ReminderDao(getActivity());
                        reminderDao.openDatabase();
                        List<Reminder> reminders = reminderDao.getUpcomingReminders(TimeUtils.getCurrentEpochSeconds());
                        reminderDao.closeDatabase();

                        if (reminders.size() > 0) {
                            ReminderManager reminderManager = new ReminderManager(getActivity().getBaseContext());
                            for (Reminder reminder : reminders) {
                                reminderManager.cancelAlarm(reminder.getProgramAutoId());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    //Update SharedPreferences
                    SharedPreferences.Editor preferences = getActivity().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE).edit();
                    // These two flags are written for both lineup types. Only the branch matching
                    // isCustomLineup then writes its key set, and the other type's keys keep their
                    // current values.
                    preferences.putBoolean("STARTUP_DATABASE_MODE_BK", backupData.isDatabaseModeBK());
                    //Update Lineup Type
                    preferences.putBoolean("UTILS_IS_LINEUP_CUSTOM", backupData.isCustomLineup());

                    //Update Lineup Data
                    if(backupData.isCustomLineup()) {
                        //Main settings
                        preferences.putString("pref_primary_sorting", backupData.getPrimarySorting());

                        //Custom Lineup Settings
                        preferences.putString("UTILS_CUSTOM_HEADEND_ID", backupData.getHeadend().getHeadendId());
                        // The custom branch writes the UTILS_CUSTOM_* keys, which are the same
                        // keys writeBackup reads when the custom flag is set, so a restore mirrors
                        // the backup.
                        preferences.putString("UTILS_CUSTOM_DEVICE_FLAG", backupData.getHeadend().getDeviceFlag());
                        preferences.putString("UTILS_CUSTOM_HEADEND_TITLE", backupData.getHeadend().getName());
                        preferences.putString("UTILS_CUSTOM_DEVICE_NAME", backupData.getHeadend().getDeviceName());
                        //Prime time
                        preferences.putFloat("UTILS_CUSTOM_PRIME_TIME", (float) backupData.getHeadend().getPrimeTime());

                        //Update location info
                        preferences.putString("UTILS_CUSTOM_ZIP_CODE", backupData.getLocationInfo().getZipCode());
                        preferences.putInt("UTILS_CUSTOM_COUNTRY_ID", backupData.getLocationInfo().getCountryId());
                        preferences.putInt("UTILS_CUSTOM_CITY_ID", backupData.getLocationInfo().getCityId());

                        //Update tracker parameters
                        preferences.putLong("UTILS_CUSTOM_MAX_UPDATED_TIME", 0);
                        // writeBackup never stores tracker values, so both update trackers are
                        // reset to 0 here instead of being restored.
                        preferences.putLong("UTILS_CUSTOM_LAST_UPDATE_REMINDER", 0);
                        // Only the custom branch restores this flag, although writeBackup records
                        // it for both lineup types.
                        preferences.putBoolean("UTILS_IS_HAS_DATA_LINEUP_CUSTOM", backupData.isHasDataCustomLineup());

                        //Update lineup check version
                        preferences.putInt("STARTUP_CUSTOM_CHECK_LINEUP_VERSION", backupData.getLineupVersion());
                    } else {
                        //Main settings
                        preferences.putString("pref_primary_sorting", backupData.getPrimarySorting());

                        //Primary Lineup Settings
                        preferences.putString("UTILS_HEADEND_ID", backupData.getHeadend().getHeadendId());
                        // Mirrors the custom branch with the plain UTILS_* keys. It has no
                        // has-data flag.
                        preferences.putString("UTILS_DEVICE_FLAG", backupData.getHeadend().getDeviceFlag());
                        preferences.putString("UTILS_HEADEND_TITLE", backupData.getHeadend().getName());
                        preferences.putString("UTILS_DEVICE_NAME", backupData.getHeadend().getDeviceName());
                        //Prime time
                        preferences.putFloat("UTILS_PRIME_TIME", (float) backupData.getHeadend().getPrimeTime());

                        //Update location info
                        preferences.putString("UTILS_ZIP_CODE", backupData.getLocationInfo().getZipCode());
                        preferences.putInt("UTILS_COUNTRY_ID", backupData.getLocationInfo().getCountryId());
                        preferences.putInt("UTILS_CITY_ID", backupData.getLocationInfo().getCityId());

                        //Update tracker parameters
                        preferences.putLong("UTILS_MAX_UPDATED_TIME", 0);
                        // As in the custom branch, both trackers are reset to 0 because the backup
                        // carries no tracker values.
                        preferences.putLong("UTILS_LAST_UPDATE_REMINDER", 0);

                        //Update lineup check version
                        preferences.putInt("STARTUP_CHECK_LINEUP_VERSION", backupData.getLineupVersion());
                    }

                    //Restore Type
                    preferences.putString("STARTUP_CONFIG", "STARTUP_VALUE_MAIN");
                    // Marks setup as completed with the main startup configuration for the
                    // restarted app.
                    preferences.putBoolean("STARTUP_DATABASE_MODE_SETUP_COMPLETED", true);
                    // apply() updates the in-memory preferences at once and writes to disk
                    // asynchronously. The activities started after the restart, in the same
                    // process, therefore see the new values.
                    preferences.apply();

                    //Reset singleton
                    ReminderDatabaseManager.clearInstance();
                    //Save station to station table
                    StationDao stationDao = new StationDao(getActivity(), true);
                    stationDao.open();
                    // Delete, insert and orphan cleanup form one transaction. If any step throws,
                    // setTransactionSuccessful is skipped, endTransaction rolls back, and the old
                    // stations remain. Orphan cleanup runs after the insert, so reminders for
                    // stations present in the backup survive it.
                    stationDao.beginTransaction();
                    try {
                        stationDao.deleteAll();
                        stationDao.insertStationsWithFavorite(backupData.getStations());
                        stationDao.deleteOrphanReminders(); //Delete orphan reminders
                        stationDao.setTransactionSuccessful();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        stationDao.endTransaction();
                        stationDao.close();
                    }

                    //Restore reminders and episode tracker
                    if(backupData.getShowReminders().size() > 0) {
                        // Reminders and episode tracking are restored only when the backup holds
                        // at least one show reminder. Episode data alone is not written.
                        ReminderDao reminderDao = new ReminderDao(getActivity());
                        reminderDao.openDatabase();

                        //Save show reminders
                        reminderDao.beginTransaction();
                        // Reminders are saved inside a transaction, but episodes are saved outside
                        // one. If saving episodes fails, the committed reminders stay, and the
                        // finally block still closes the database.
                        try {
                            reminderDao.saveShowReminders(backupData.getShowReminders());
                            reminderDao.setTransactionSuccessful();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            reminderDao.endTransaction();
                        }

                        //Save episode tracking
                        try {
                            reminderDao.saveEpisodes(backupData.getShowTracker());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            reminderDao.closeDatabase();
                        }
                    }
                }

                //Thread Handler Msg
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                msg.setData(bundle);
                // The Bundle is empty because the message only signals that the restart may begin.
                handler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * The timestamped name is stored in backupFileName so writeBackup can show it after a
     * successful save. EXTRA_TITLE only suggests the initial name in the save dialog.
     */
    public void launchCreateDocument(){
        backupFileName = "tvlistingsUSA_"+createTimestamp()+ ".tvs";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_TITLE, backupFileName);

        createDocumentLauncher.launch(intent);
    }

    /**
     * Runs entirely on the calling thread: it reads both databases, builds the TransferObject and
     * writes it to the Uri. The isLineupCustom flag decides which preference key set, custom or
     * plain, fills the headend and location fields.
     */
    public void writeBackup(Uri uri) {
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        boolean isDatabaseModeBackup = sharedPreferences.getBoolean("STARTUP_DATABASE_MODE_BK", false);
        boolean isLineupCustom = sharedPreferences.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
        boolean isHasDataLineupCustom = sharedPreferences.getBoolean("UTILS_IS_HAS_DATA_LINEUP_CUSTOM", false);

        TransferObject transferObject = new TransferObject();
        //Retrieve stations
        StationDao stationDao = new StationDao(getActivity());
        stationDao.open();
        List stations = stationDao.getAllStations();
        stationDao.close();

        //Retrieve Episodes and Show reminders
        ReminderDao reminderDao = new ReminderDao(getActivity());
        reminderDao.openDatabase();
        List showReminderList = reminderDao.getAllShowReminders();
        List episodes = reminderDao.getEpisodeTrackers();
        reminderDao.closeDatabase();

        //Main Settings
        int lineupVersion = 0;
        // Defaults used when a preference is missing: empty strings, version 0, ids 0 and prime
        // time 19.
        String sortOrder = "";
        //Primary Lineup Settings
        String lineupId = "";
        String deviceFlag = "";
        String deviceName = "";
        String headendTitle = "";
        //Prime time
        double primeTime = 19;
        //Location Info
        String zipCode = "";
        int countryId = 0;
        int cityId = 0;
        //Lineup name
        String lineupName = "";

        // The custom branch reads the UTILS_CUSTOM_* keys and labels the lineup with a fixed name.
        if(isLineupCustom) {
            lineupVersion = sharedPreferences.getInt("STARTUP_CUSTOM_CHECK_LINEUP_VERSION", 0);
            sortOrder = sharedPreferences.getString("pref_primary_sorting", "stationNumber");
            //Primary Lineup Settings
            lineupId = sharedPreferences.getString("UTILS_CUSTOM_HEADEND_ID", "");
            deviceFlag = sharedPreferences.getString("UTILS_CUSTOM_DEVICE_FLAG", "");
            deviceName = sharedPreferences.getString("UTILS_CUSTOM_DEVICE_NAME", "");
            headendTitle = sharedPreferences.getString("UTILS_CUSTOM_HEADEND_TITLE", "");
            //Prime time
            primeTime = sharedPreferences.getFloat("UTILS_CUSTOM_PRIME_TIME", 19);
            //Location Info
            zipCode = sharedPreferences.getString("UTILS_CUSTOM_ZIP_CODE", "");
            countryId = sharedPreferences.getInt("UTILS_CUSTOM_COUNTRY_ID", 0);
            cityId = sharedPreferences.getInt("UTILS_CUSTOM_CITY_ID", 0);

            //Lineup Name
            lineupName = "Customized Channel Lineup";
        } else {
            // The plain branch builds the name from the title, adding the device name in
            // parentheses only when it is non-empty. For example, title "Cable" with device "HD"
            // gives "Cable (HD)", and with an empty device name gives "Cable".
            lineupVersion = sharedPreferences.getInt("STARTUP_CHECK_LINEUP_VERSION", 0);
            sortOrder = sharedPreferences.getString("pref_primary_sorting", "stationNumber");
            //Primary Lineup Settings
            lineupId = sharedPreferences.getString("UTILS_HEADEND_ID", "");
            deviceFlag = sharedPreferences.getString("UTILS_DEVICE_FLAG", "");
            deviceName = sharedPreferences.getString("UTILS_DEVICE_NAME", "");
            headendTitle = sharedPreferences.getString("UTILS_HEADEND_TITLE", "");
            //Prime time
            primeTime = sharedPreferences.getFloat("UTILS_PRIME_TIME", 19);
            //Lineup name
            lineupName = headendTitle + ("".equals(deviceName) ? "" : " ("+deviceName+")");
            //Location Info
            zipCode = sharedPreferences.getString("UTILS_ZIP_CODE", "");
            countryId = sharedPreferences.getInt("UTILS_COUNTRY_ID", 0);
            cityId = sharedPreferences.getInt("UTILS_CITY_ID", 0);
        }

        //Set data to transfer object
        transferObject.setDatabaseModeBK(isDatabaseModeBackup);
        transferObject.setCustomLineup(isLineupCustom);
        transferObject.setHasDataCustomLineup(isHasDataLineupCustom);
        transferObject.setStations(stations);
        transferObject.setShowReminders(showReminderList);
        transferObject.setShowTracker(episodes);
        transferObject.setLineupVersion(lineupVersion);
        transferObject.setPrimarySorting(sortOrder);
        // The empty string arguments here and in LocationInfo are not filled. applyRestore reads
        // back only the headend id, device flag, name, device name and prime time, and the
        // location's zip code, country id and city id.
        transferObject.setHeadend(new Headend(lineupId, deviceFlag, deviceName, headendTitle, primeTime, ""));
        transferObject.setLocationInfo(new LocationInfo(zipCode, cityId, "", "", countryId));
        transferObject.setHeadendTitle(lineupName);
        // Records the current epoch seconds as the backup time; the read and confirm steps display
        // it through getTimeText.
        transferObject.setTime(TimeUtils.getCurrentEpochSeconds());


        // openFileDescriptor gives null when the provider has no file to write
        try (ParcelFileDescriptor pfd = requireActivity().getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            // The NullPointerException catch covers a null descriptor from openFileDescriptor. On
            // any write failure the button is disabled, an error is shown, and the method returns
            // before the success message.
            objectOutputStream.writeObject(transferObject);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            createBackupButton.setEnabled(false);
            backupStatusText.setVisibility(View.VISIBLE);
            backupStatusText.setText(getResources().getText(R.string.backup_write_file_error));
            return;
        }

        //Backup is successful
        createBackupButton.setEnabled(false);
        backupStatusText.setVisibility(View.VISIBLE);
        backupStatusText.setText(getResources().getText(R.string.backup_write_file_ok) + " " + backupFileName);
    }
}
