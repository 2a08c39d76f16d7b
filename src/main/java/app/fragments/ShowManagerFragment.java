/*
 * Shows one TV show's details and lets the user follow or unfollow it, with per-show reminder
 * settings kept in the database through ReminderDao. onCreate reads tvObjectId and stationId from
 * the arguments and observes the activity's ShowViewModel. Each show that arrives goes through
 * onShowSelected to bindShow, which fills the views, reads the follow state and calls
 * refreshFollowState to swap the add and remove buttons and wire the reminder panel. Following on
 * Android 13 and later first passes the exact-alarm and notification permission requests, then a
 * confirm dialog that inserts a reminder row with default settings. The fields following, show,
 * stationId, panelShown and reminderChanged are shared by these callbacks, and a positive status
 * code shows a banner whose retry asks the view model again.
 */
package app.fragments;

import app.adapter.SeasonListAdapter;

import app.data.ServiceUrls;

import app.data2.ReminderDao;

import app.data2.ReminderSyncTask;

import app.guide.ShowViewModel;

import app.network.HttpClient;

import app.schedule.ReminderManager;

import app.schedule.TimeUtils;

import app.text.BadgeSpan;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Episode;
import com.solnelix.models.Season;
import com.solnelix.models.Show;
import com.solnelix.models.ShowReminder;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * All view fields are looked up once in onCreateView. The click, focus and dialog handlers that
 * refreshFollowState and bindShow install read and write the fragment's fields, so every handler
 * sees the latest follow state and show.
 */
public class ShowManagerFragment extends Fragment {

    TextView yearView;
    TextView titleView;
    TextView badgeView;
    ImageButton addButton;
    ImageButton removeButton;
    ImageView posterView;
    TextView descriptionView;
    ImageView durationIcon;
    TextView durationView;
    ImageView genreIcon;
    TextView genreView;
    LinearLayout infoLayout;
    ListView seasonList;

    /**
     * Stays null until the first onCreateView. After that the same view tree is returned again, so
     * the view fields and any listeners or text already set on them carry over.
     */
    View rootView = null;
    View seasonsContainer;

    ShowViewModel viewModel;
    ScrollView scrollView;
    View reminderPanel;
    CheckBox alarmCheckBox;
    CheckBox repeatCheckBox;
    CheckBox newEpisodeCheckBox;
    EditText reminderMinutesField;

    /**
     * False until the first bindShow completes. While it is false, refreshFollowState sets the
     * reminder panel's visibility directly. Once it is true, the panel slides in or out with a 300
     * ms animation.
     */
    boolean panelShown = false;
    /**
     * Set from the database in bindShow and flipped by the follow and remove dialogs.
     * refreshFollowState branches on it to choose which button is shown and whether the panel is
     * offered.
     */
    boolean following = false;
    /**
     * Set by the settings handlers after a database write, so the reminder timestamp is reset once
     * in onDestroy rather than on every edit.
     */
    boolean reminderChanged = false;

    /**
     * The last show passed to onShowSelected. The permission result callbacks read this field and
     * stationId, because the activity result launchers pass back no show.
     */
    Show show = null;
    /**
     * Filled from the arguments in onCreate, before any show arrives, because onShowSelected passes this
     * field to bindShow.
     */
    String stationId = "";

    /**
     * Only the first call inflates and finds the views. Later calls return the cached rootView
     * unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_show_guide_viewer, container, false);

            scrollView = rootView.findViewById(R.id.showScrollView);
            yearView = rootView.findViewById(R.id.show_year);
            titleView = rootView.findViewById(R.id.show_title);
            badgeView = rootView.findViewById(R.id.show_categories);
            addButton = rootView.findViewById(R.id.add_Show_Button);
            removeButton = rootView.findViewById(R.id.remove_Show_Button);
            posterView = rootView.findViewById(R.id.show_image);
            descriptionView = rootView.findViewById(R.id.show_description);
            durationIcon = rootView.findViewById(R.id.duration_icon);
            durationView = rootView.findViewById(R.id.show_duration);
            genreIcon = rootView.findViewById(R.id.station_icon);
            genreView = rootView.findViewById(R.id.show_genre);
            infoLayout = rootView.findViewById(R.id.station_layout);
            seasonList = rootView.findViewById(R.id.season_list);

            reminderPanel = rootView.findViewById(R.id.reminder_panel);
            seasonsContainer = rootView.findViewById(R.id.season_container);
            alarmCheckBox = rootView.findViewById(R.id.alarm_checkbox);
            repeatCheckBox = rootView.findViewById(R.id.repeat_checkbox);
            newEpisodeCheckBox = rootView.findViewById(R.id.new_ep_checkbox);
            reminderMinutesField = rootView.findViewById(R.id.alarm_minute_edittext);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Update last_update_reminder
        if (reminderChanged){
            resetReminderTimestamp();
        }
    }

    /**
     * The cast requires the host activity to be a GuideActivity; any other host throws
     * ClassCastException here. The same cast appears in bindShow and in the click handlers.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((GuideActivity) requireActivity()).setToolbarTitle("Show Manager", "");
        // Keep the soft keypad hidden
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * action selects the message: 1 no internet, 2 server error, 3 sync failure, anything else no
     * show data. A null retryAction leaves the button without a new listener.
     */
    public void showStatusBanner(final int action, final Callable retryAction) {
        // Hides the no-lineup layout so the banner takes its place. For example, status code 2
        // fills in the server error title and message.
        rootView.findViewById(R.id.noLineupDataLayout).setVisibility(View.GONE);
        final RelativeLayout bannerLayout = rootView.findViewById(R.id.banner_layout);
        Button bannerButton = rootView.findViewById(R.id.button_banner);
        bannerLayout.setVisibility(View.VISIBLE);

        TextView titleTextView = bannerLayout.findViewById(R.id.text_banner_title);
        TextView messageTextView = bannerLayout.findViewById(R.id.text_banner_content);

        if (action == 1) {
            titleTextView.setText(getResources().getText(R.string.no_internet_title));
            messageTextView.setText(getResources().getText(R.string.no_internet_message));
        } else if (action == 2) {
            titleTextView.setText(getResources().getText(R.string.server_error_title));
            messageTextView.setText(getResources().getText(R.string.server_error_message));
        } else if (action == 3) {
            titleTextView.setText(getResources().getText(R.string.sync_fail_title));
            messageTextView.setText(getResources().getText(R.string.no_new_update));
        } else {
            titleTextView.setText(getResources().getText(R.string.no_show_data_title));
            messageTextView.setText(getResources().getText(R.string.no_show_data_message));
        }

        if (retryAction != null) {
            // The retry click restores the no-lineup layout and hides the banner before calling
            // retryAction. If the call throws, the exception is printed and the banner stays
            // hidden.
            bannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        rootView.findViewById(R.id.noLineupDataLayout).setVisibility(View.VISIBLE);
                        bannerLayout.setVisibility(View.GONE);
                        retryAction.call();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Starts loading watched episodes on a background thread, then configures the UI from the
     * current value of following. When not following, the add button is wired and the panel is
     * hidden. When following, the remove button gets a confirm dialog, and the panel is filled
     * from the stored ShowReminder if one exists.
     */
    public void refreshFollowState(Show show, String stationId) {
        loadWatchedEpisodes(show, stationId); // Check if show is following to load watched episodes
        if (!following) {
            addButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
            // The listener captures this call's show and stationId, so a later rebind replaces it
            // with one for the new show.
            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    checkPermissionsAndFollow(show, stationId);
                }
            });

            if (panelShown) {
                // Slides the panel right by its own current width while fading it out. For
                // example, a panel 400 px wide moves 400 px over 300 ms. GONE is applied only in
                // onAnimationEnd, so the panel stays visible while it moves.
                reminderPanel.animate()
                        .translationX(reminderPanel.getWidth())
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                reminderPanel.setVisibility(View.GONE);
                            }
                        });

            } else {
                reminderPanel.setVisibility(View.GONE);
            }
        } else {
            addButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Removal happens only after the positive button. The negative button's empty
                    // handler just lets the dialog close.
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setTitle("Remove Show");
                    dialogBuilder.setMessage("Do you want to remove this show? This action will delete all your data including reminders, episode tracker,...");
                    dialogBuilder.setPositiveButton(R.string.alert_dialog_title_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Deletes the show's upcoming reminders for this station first,
                            // passing the current epoch seconds as the time argument. It then
                            // deletes the show's reminder row for the same tvObjectId and station.
                            ReminderDao mReminderDao = new ReminderDao(requireContext());
                            mReminderDao.openDatabase();
                            mReminderDao.deleteUpcomingRemindersForShow(show.getTvObjectId(), stationId, TimeUtils.getCurrentEpochSeconds());
                            mReminderDao.deleteShowReminder(show.getTvObjectId(), stationId);
                            mReminderDao.closeDatabase();

                            Toast.makeText(requireContext(), "Remove show successfully!", Toast.LENGTH_LONG).show();
                            // Flipping the flag and calling this method again shows the add button
                            // and hides the panel without a full rebind.
                            following = false;
                            refreshFollowState(show, stationId);
                        }
                    });

                    dialogBuilder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alert = dialogBuilder.create();

                    alert.show();
                }
            });

            // This one ReminderDao is captured by every settings listener below. Each listener
            // opens and closes it around its own write. The lookup here uses only tvObjectId, not
            // the station.
            ReminderDao reminderDao = new ReminderDao(getActivity());
            ShowReminder showReminder = null;
            try {
                reminderDao.openDatabase();
                showReminder = reminderDao.getShowReminder(show.getTvObjectId());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                reminderDao.closeDatabase();
            }

            // The panel and its listeners are set up only when a stored row exists. Following with
            // no row goes to the branches below, which hide the panel.
            if (showReminder != null) {

                // Refresh settings
                reminderMinutesField.setText(String.valueOf(showReminder.getReminderBefore()/60));
                // Each stored flag checks its box only when it equals 1; any other value leaves
                // the box unchecked.
                alarmCheckBox.setChecked(showReminder.getAutoSetReminder() == 1);
                repeatCheckBox.setChecked(showReminder.getOnlyNewEpisode() == 1);
                newEpisodeCheckBox.setChecked(showReminder.getIncludeWatchedEpisode() == 1);

                // Saves only when focus leaves the field, not on each keystroke. Typing 20 stores
                // 1200 seconds. Empty or non-numeric text makes parseLong throw, so minutes stays
                // 0 and 0 is written.
                reminderMinutesField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            // Save change to database when focus leave editext
                            long minutes = 0;
                            try {
                                minutes = Long.parseLong(reminderMinutesField.getText().toString());
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                            try {
                                reminderDao.openDatabase();
                                reminderDao.setShowReminderBefore(show.getTvObjectId(), 60*minutes);
                                reminderChanged = true;

                            } catch (Exception ex){
                                ex.printStackTrace();
                            } finally {
                                reminderDao.closeDatabase();
                            }
                        }
                    }
                });

                // Pressing DONE clears focus, which fires the focus listener above and saves the
                // value. Returning false lets the default editor action handling run as well.
                reminderMinutesField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // Clear focus when press DONE on keypad
                            reminderMinutesField.clearFocus();
                            // Hide soft keypad
                            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                        }
                        return false;
                    }
                });

                // The click listener runs after the box has toggled, so isChecked is the new state
                // that gets written.
                alarmCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try{
                            reminderDao.openDatabase();
                            if (((CheckBox) view).isChecked()){
                                reminderDao.setAutoSetReminder(show.getTvObjectId(), true);
                            } else {
                                reminderDao.setAutoSetReminder(show.getTvObjectId(), false);
                            }
                            reminderChanged = true;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            reminderDao.closeDatabase();
                        }
                    }
                });

                // This box is stored as the onlyNewEpisode setting for the show.
                repeatCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try{
                            reminderDao.openDatabase();
                            if (((CheckBox) view).isChecked()){
                                reminderDao.setOnlyNewEpisode(show.getTvObjectId(), true);
                            } else {
                                reminderDao.setOnlyNewEpisode(show.getTvObjectId(), false);
                            }
                            reminderChanged = true;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            reminderDao.closeDatabase();
                        }
                    }
                });

                // This box is stored as the includeWatchedEpisode setting for the show.
                newEpisodeCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try{
                            reminderDao.openDatabase();
                            if (((CheckBox) view).isChecked()){
                                reminderDao.setIncludeWatchedEpisode(show.getTvObjectId(), true);
                            } else {
                                reminderDao.setIncludeWatchedEpisode(show.getTvObjectId(), false);
                            }
                            reminderChanged = true;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            reminderDao.closeDatabase();
                        }
                    }
                });


                // The panel is made visible before any animation so the slide-in can be seen.
                // After an earlier slide-out left it at translation equal to its width and alpha
                // 0, animating back to 0 and 1 restores it. On the first bind it simply appears.
                reminderPanel.setVisibility(View.VISIBLE);

                if (panelShown) {
                    reminderPanel.animate()
                            .translationX(0)
                            .alpha(1f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    reminderPanel.setVisibility(View.VISIBLE);
                                }
                            });

                }

            } else if (panelShown){
                reminderPanel.animate()
                        .translationX(reminderPanel.getWidth())
                        .alpha(0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                reminderPanel.setVisibility(View.GONE);
                            }
                        });


            } else {
                reminderPanel.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Runs on a new thread so the database read stays off the main thread, in parallel with the
     * rest of refreshFollowState. Watched flags are looked up by the key season-episode, for
     * example "2-5" for season 2 episode 5. Only episodes with an entry change, and they are the
     * same Episode objects the season adapter holds. A null show or a show with no reminder row
     * changes nothing.
     */
    private void loadWatchedEpisodes(Show show, String stationId) {
        new Thread(new Runnable() {

            // Bound to the main looper so handleMessage, and with it invalidateViews, runs on the
            // UI thread, where views may be touched.
            private final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Update UI thread
                    seasonList.invalidateViews();
                }
            };

            @Override
            public void run() {
                try {
                    // Thread Start
                    if (show != null) {
                        ReminderDao mReminderDao = new ReminderDao(getActivity());
                        try {
                            mReminderDao.openDatabase();
                            // Check if show is following
                            if (mReminderDao.hasAnyShowReminder(show.getTvObjectId())) {
                                // Load watched episode
                                Map<String, Boolean> watchedMap = mReminderDao.getWatchedEpisodeMap(show.getTvObjectId());

                                // Update watched-status of episodes
                                for (Season season: show.getSeasons()) {
                                    for (Episode episode: season.getEpisodes()) {
                                        Boolean watched = watchedMap.get(episode.getSeasonNumber()+"-"+episode.getEpisodeNumber());
                                        if (watched != null) {
                                            episode.setWatched(watched);
                                        }
                                    }
                                }
                                // The empty message only signals that the episodes were updated
                                // and the rows should redraw.
                                handler.sendMessage(new Message());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            mReminderDao.closeDatabase();
                        }
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Both launchers are registered as field initializers, which runs during construction, before
     * the fragment is created, as registerForActivityResult requires.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onNotificationPermissionResult(isGranted));

    androidx.activity.result.ActivityResultLauncher<Intent> alarmPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAlarmPermissionResult(result));

    /**
     * On API 33 and later, checks exact-alarm scheduling first and then notification permission,
     * and only with both goes on to the confirm dialog. Below API 33 it goes straight to
     * confirmFollow. Each request path resumes in the result callbacks below.
     */
    private void checkPermissionsAndFollow(Show show, String stationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final ReminderManager mReminderManager = new ReminderManager(getContext());

            if (!mReminderManager.canScheduleAlarms()) {
                // Request Alarm Permissions
                requestAlarmPermission();
            } else if (!mReminderManager.hasNotificationPermission()) {
                // Request Notifications Permission
                requestNotificationPermission();
            } else {
                confirmFollow(show, stationId);
            }
        } else {
            confirmFollow(show, stationId);
        }
    }


    /**
     * Continues the follow with the show and stationId fields, not with the arguments passed to
     * checkPermissionsAndFollow.
     */
    private void onNotificationPermissionResult(Boolean isGranted) {
        if (isGranted) {
            confirmFollow(show, stationId);
        } else {
            Toast.makeText(requireContext(), "Notification permission denied!", Toast.LENGTH_LONG).show();
        }
    }

    private void onAlarmPermissionResult(androidx.activity.result.ActivityResult result) {
        // The result code is read and discarded. Whether to go on depends only on asking
        // ReminderManager again after returning from settings.
        result.getResultCode();
        ReminderManager reminderManager = new ReminderManager(requireContext());
        if (reminderManager.canScheduleAlarms()) {
            // Permission is now granted, continue follow process
            if (!reminderManager.hasNotificationPermission()) {
                // With alarms now allowed, the flow moves to the second step, the notification
                // request.
                requestNotificationPermission();
            } else {
                confirmFollow(show, stationId);
            }
        } else {
            Toast.makeText(requireContext(), "Settings alarms permission denied!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog only explains the request. The system permission prompt is launched when the
     * positive button is pressed.
     */
    public void requestNotificationPermission() {
        // Show explanation, then request
        showMessageDialog(
                "Notification Permissions",
                "You need to allow Notifications Permission to follow a show!",
                "OK",
                (dialog, which) -> notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        );

    }

    public void requestAlarmPermission() {
        // Show explanation, then open the settings screen
        showMessageDialog(
                "Alarms Permissions Required",
                "You need to allow Setting Alarms and Reminders permission to use this feature!",
                "Change in Settings",
                (dialog, which) -> {
                    // The package URI points the exact-alarm settings screen at this app. Its
                    // result comes back through alarmPermissionLauncher to
                    // onAlarmPermissionResult.
                    Intent intent = new Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + requireContext().getPackageName())
                    );
                    alarmPermissionLauncher.launch(intent);
                }
        );

    }

    /**
     * Has only a positive button, so dismissing the dialog ends the flow without any request.
     */
    private void showMessageDialog(String title, String message, String positiveText, DialogInterface.OnClickListener onPositive) {
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, onPositive)
                .create()
                .show();
    }

    /**
     * On confirmation, inserts one reminder row built from the show and station. The defaults are
     * auto-set reminders on, onlyNewEpisode off, includeWatchedEpisode on, and 900 seconds before
     * airing.
     */
    private void confirmFollow(Show show, String stationId) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        dialogBuilder.setPositiveButton(R.string.alert_dialog_title_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Insert to database after click Yes

                ContentValues contentValues = new ContentValues();
                contentValues.put("parentProgramId", show.getProgramId());
                contentValues.put("tvObjectId", show.getTvObjectId());
                contentValues.put("stationId", stationId);
                contentValues.put("showTitle", show.getTitle());
                contentValues.put("showDes", show.getLongSynopsis());
                contentValues.put("showImgDir", show.getImgDir());
                contentValues.put("showImgName", show.getImgName());
                contentValues.put("showReleaseYear", show.getReleaseYear());
                contentValues.put("autoSetReminder", 1);
                contentValues.put("onlyNewEpisode", 0);
                contentValues.put("includeWatchedEpisode", 1);
                contentValues.put("showReminderBefore", 900);

                ReminderDao mReminderDao = new ReminderDao(requireContext());
                mReminderDao.openDatabase();
                mReminderDao.insertShowReminder(contentValues);
                mReminderDao.closeDatabase();

                Toast.makeText(requireContext(), "Added to My Series successfully!", Toast.LENGTH_LONG).show();
                // The timestamp reset and the refresh both use the new flag, so the panel opens
                // for the just-inserted row.
                following = true;

                // Resetting here, not in onDestroy, so reminders for the new show are synced right away.
                resetReminderTimestamp();
                refreshFollowState(show, stationId);
            }
        });

        dialogBuilder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing after click No
            }
        });

        dialogBuilder.setTitle("My Series");
        dialogBuilder.setMessage("Do you want to follow this show (add to My Series)?");

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    /**
     * Builds display strings from the show, then fills the views, reads the follow state and
     * starts the image load. A null show only shows the banner. Both paths scroll to the top and
     * set panelShown, so later follow changes animate.
     */
    public void bindShow(Show show, String stationId) {
        ((GuideActivity) requireActivity()).setToolbarTitle("Show Manager", "");

        String year = "";
        String title;
        String duration = "";
        String rating = "";
        String description;
        String genre;
        String imageUrl = "";

        if (show != null) {

            // Bind Data
            if (show.getReleaseYear() <= 0) {
                year = "";
            } else {
                year = "" + show.getReleaseYear();
                if (show.getEndYear() > 0){
                    year += " - " + show.getEndYear();
                }
            }

            title = show.getTitle();

            // A positive duration wins, for example 45 gives "45 min". With no duration, 3 seasons
            // gives "3 seasons". With neither, the string stays empty and the duration icon is
            // hidden below.
            if (show.getDuration() > 0) {
                duration = String.valueOf(show.getDuration()) + " min";
            } else if (show.getSeasons().size() > 0) {
                duration = String.valueOf(show.getSeasons().size()) + " seasons";
            }

            // A rating of "none", in any letter case, leaves rating empty, so no badge is drawn.
            if (!"none".equalsIgnoreCase(show.getRating())) {
                rating = show.getRating();
            }

            description = show.getLongSynopsis();

            // With a network name N and a duration of 60, the line reads "N | 60 min / Ep.". With
            // no network the line is empty, even when a duration exists.
            if (!"".equals(show.getNetwork())) {
                if (show.getDuration() > 0) {
                    genre = show.getNetwork() + " | " + show.getDuration() + " min / Ep.";
                } else {
                    genre = show.getNetwork();
                }
            } else {
                genre = "";
            }

            // A URL is built only when there is an image name and the application flag is enabled.
            // With the wifi-only preference set, it also requires a Wi-Fi connection. The URL is
            // the resource base followed by imgDir, a slash and imgName.
            boolean enable = ((TVListingsApplication) requireActivity().getApplication()).isEnabled();
            if (!"".equals(show.getImgName()) && enable) {

                SharedPreferences sharedPreferences = requireContext().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                if (!sharedPreferences.getBoolean("pref_images_wifi_only", false)) {
                    imageUrl = String.format("%s%s/%s", ServiceUrls.buildUrl(ServiceURL.RESOURCE_URL, requireContext()), show.getImgDir(), show.getImgName());
                } else if (HttpClient.isWifiConnected(getContext())) {
                    imageUrl = String.format("%s%s/%s", ServiceUrls.buildUrl(ServiceURL.RESOURCE_URL, requireContext()), show.getImgDir(), show.getImgName());
                }
            }

            // Inflate season_list
            if (show.getSeasons().size() > 0){
                // The click position indexes show.getSeasons(), the same list given to the
                // adapter, and GuideActivity receives that position.
                seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                        Season season = show.getSeasons().get(position);
                        if (season != null){
                            // Show episode list
                            ((GuideActivity) requireActivity()).showEpisodes(show.getTvObjectId(), position);
                        }
                    }
                });


                SeasonListAdapter seasonListAdapter = new SeasonListAdapter(getContext(), show.getSeasons());
                // Setting the data adapter to activity list
                seasonList.setAdapter(seasonListAdapter);
            } else {
                // A show with no seasons hides the whole season section, and no adapter is set
                // here.
                seasonsContainer.setVisibility(View.GONE);
            }

            // Read from the database
            ReminderDao mReminderDao = new ReminderDao(requireContext());
            try {
                mReminderDao.openDatabase();
                following = mReminderDao.hasShowReminder(show.getTvObjectId(), stationId);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                mReminderDao.closeDatabase();
            }

            refreshFollowState(show, stationId);

            // Loading image
            if (!"".equals(imageUrl)){

                // Sizes are in dp. A width over 300 is scaled down to 300 with the height reduced
                // by the same ratio; for example, 600 by 1000 gives a factor of 2 and a target of
                // 300 by 500.
                int width = getResources().getConfiguration().screenWidthDp;
                int height = getResources().getConfiguration().screenHeightDp;

                final String url = imageUrl;

                // Check and resize thumbnail for the large screen
                if (width > 300) {
                    height = (int) (height / ((double) width / (double) 300));
                    width = 300;
                }

                // The first load fetches a bitmap for the activity background. The poster is a
                // second load of the same URL, and the DATA disk cache strategy lets that load
                // reuse the downloaded source data.
                RequestOptions myOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .centerInside();

                Glide.with(requireContext()).asBitmap()
                        .apply(myOptions)
                        .load(url)
                        .into(new CustomTarget(width, height) {
                            // The handler, the target reference and the context are captured when
                            // the target is created, for use in onLoadFailed.
                            Handler handler = new Handler(Looper.getMainLooper());
                            CustomTarget target = this;
                            Context context = ShowManagerFragment.this.requireContext();

                            public void onBitmapLoaded(Bitmap response, Transition transition) {
                                GuideActivity activity = (GuideActivity) ShowManagerFragment.this.getActivity();
                                if (activity != null) {
                                    // The background gets a mutable copy of the bitmap rather than
                                    // the one Glide delivered, and only while the fragment still
                                    // has an activity.
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), response.copy(response.getConfig(), true));
                                    activity.setBackgroundDrawable(bitmapDrawable);
                                    RequestOptions myOptions2 = new RequestOptions()
                                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                                            .dontAnimate()
                                            .fitCenter();
                                    Glide.with(ShowManagerFragment.this.requireContext())
                                            .load(url)
                                            .apply(myOptions2)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(posterView);
                                }
                            }

                            // CustomTarget is used as a raw type, so the resource arrives as
                            // Object. The cast to Bitmap holds because the request was built with
                            // asBitmap.
                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                onBitmapLoaded((Bitmap) resource, transition);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {}

                            @Override
                            public void onLoadFailed(Drawable error) {
                                super.onLoadFailed(error);

                                // Cancel the Glide request
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Glide.with(context).clear(target);
                                            }
                                        }
                                );

                                GuideActivity activity = (GuideActivity) ShowManagerFragment.this.getActivity();
                                // Only notify while the fragment is still attached
                                 if (activity != null) {
                                     Toast.makeText(context, "Please check internet connection!", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

            } else {
                posterView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.future_food_movie_default));
            }


            yearView.setText(year);
            titleView.setText(title);

            descriptionView.setText(description);

            // Counts how many of duration and genre are empty. When both are empty, the count
            // reaches 2 and the whole info row is hidden.
            int informationCount = 0;

            if (!"".equals(duration)) {
                durationView.setText(duration);
            } else {
                informationCount++;
                durationIcon.setVisibility(View.GONE);
            }

            if (!"".equals(genre)) {
                genreView.setText(genre);
            } else {
                informationCount++;
                genreIcon.setVisibility(View.GONE);
            }
            if (informationCount == 2) {
                infoLayout.setVisibility(View.GONE);
            }


            // Set Badge Color
            if (!"".equals(rating)) {
                BadgeSpan span;
                if (rating.contains("LIVE")) {
                    span = new BadgeSpan(ContextCompat.getColor(requireContext(), R.color.rating_live),
                            ContextCompat.getColor(requireContext(), R.color.primary_text));
                } else if (rating.contains("NEW")) {
                    span = new BadgeSpan(ContextCompat.getColor(requireContext(), R.color.rating_new),
                            ContextCompat.getColor(requireContext(), R.color.primary_text));
                } else {
                    span = new BadgeSpan(ContextCompat.getColor(requireContext(), R.color.rating_default),
                            ContextCompat.getColor(requireContext(), R.color.dark_grey));
                }

                // The spaces pad the text so the badge background reaches past its first and last
                // letters. The span covers the whole padded string.
                final String badgeString = " " + rating + " ";
                SpannableStringBuilder builder = new SpannableStringBuilder(badgeString);
                builder.setSpan(span, 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                badgeView.setText(builder, TextView.BufferType.SPANNABLE);
            }

            // Called after the adapter is set, so fitListHeight measures the current seasons. A
            // successful bind also hides both the no-lineup layout and the banner.
            rootView.findViewById(R.id.noLineupDataLayout).setVisibility(View.GONE);
            fitListHeight(seasonList);
            rootView.findViewById(R.id.banner_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.banner_layout).setVisibility(View.VISIBLE);
        }
        scrollView.smoothScrollTo(0, 0);
        panelShown = true;
    }

    /**
     * Gives the ListView a fixed height covering every row, computed by measuring each adapter
     * view unconstrained and adding one divider between each pair of rows. For example, 3 rows of
     * 120 px with 2 px dividers give 364. Without an adapter nothing changes.
     */
    private void fitListHeight(ListView list) {
        Adapter adapter = list.getAdapter();
        if (adapter == null) return;

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
        list.requestLayout();
    }

    // Reset the last reminder update timestamp and start a reminder sync
    // when that timestamp is more than a day old.
    private void resetReminderTimestamp() {
        // Which key is reset depends on the custom-lineup flag, and the same key is read back
        // below.
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        boolean isCustom = sharedPreferences.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();

        // Update last_update_reminder
        if (isCustom) {
            preferenceEditor.putLong("UTILS_CUSTOM_LAST_UPDATE_REMINDER", 0);
        } else {
            preferenceEditor.putLong("UTILS_LAST_UPDATE_REMINDER", 0);
        }
        preferenceEditor.apply();

        // The key was just set to 0, and apply updates the in-memory values at once, so the read
        // returns 0. The difference from the current epoch seconds therefore exceeds 86400 and a
        // sync starts.
        try {
            long last_update_reminder_time_stamp;
            if (isCustom) {
                last_update_reminder_time_stamp = sharedPreferences.getLong("UTILS_CUSTOM_LAST_UPDATE_REMINDER", 0);
            } else {
                last_update_reminder_time_stamp = sharedPreferences.getLong("UTILS_LAST_UPDATE_REMINDER", 0);
            }
            long current_utc_timestamp = TimeUtils.getCurrentEpochSeconds();
            if (current_utc_timestamp - last_update_reminder_time_stamp > 86400) {
                ReminderSyncTask.startSync(getContext(), null);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stores the show for the permission callbacks, then binds it with the stationId read from the
     * arguments.
     */
    public void onShowSelected(Show show) {
        this.show = show;
        bindShow(show, stationId);
    }

    /**
     * Codes of 0 or less do nothing. Codes 1 to 3 pick their banner messages, and other positive
     * codes show the no-show-data text.
     */
    public void onStatusChanged(String tvObjectId, Integer status_code) {
        if (status_code > 0) {
            showStatusBanner(status_code, new Callable() {
                @Override
                public Integer call() {
                    // The retry asks the view model again for the same tvObjectId. The result
                    // reaches onShowSelected through the observer registered in onCreate.
                    viewModel.getShow(tvObjectId);
                    return 0;
                }
            });
        }
    }

    /**
     * The arguments must carry tvObjectId and stationId. stationId is set here before either
     * observer can call onShowSelected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String tvObjectId = args.getString("tvObjectId");
        stationId = args.getString("stationId");

        // Scoped to the activity, so this fragment shares one ShowViewModel instance with anything
        // else in the same activity that asks for it.
        viewModel = new ViewModelProvider(requireActivity()).get(ShowViewModel.class);
        // The observers are registered in onCreate with this fragment as owner, so each show or status
        // value reaches the handlers below.
        viewModel.getShow(tvObjectId).observe(this, this::onShowSelected);
        // Show a status banner with a retry action for a non-zero status
        viewModel.getStatus().observe(this, status_code -> onStatusChanged(tvObjectId, status_code));
    }
}
