/*
 * Builds the settings screen from one of two preference XML resources, depending on the Android
 * version, backed by the shared preferences file "UTILS_PREFERENCE". onCreatePreferences wires the
 * click handlers (notification channel settings, the backup screen, the privacy page and the
 * consent form) and the list summaries. onViewCreated creates the shared-preference listener that
 * onResume registers and onPause unregisters, so changes are handled only while the fragment is
 * resumed. Sorting or time-format changes set the host's result to OK, startup-mode or fast-scroll
 * changes restart the task, and theme changes apply night mode.
 */
package app.fragments;

import app.data.ServiceUrls;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.ump.ConsentInformation;
import com.solnelix.constants.ServiceURL;
import com.solnelix.tvlistings.HelpActivity;
import com.solnelix.tvlistings.MainActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.SettingsActivity;

import app.schedule.NightModeHelper;
import app.schedule.ReminderManager;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class SettingsFragment
	extends PreferenceFragmentCompat {

	/**
	 * Assigned in onViewCreated, which runs before onResume, so the listener already exists when
	 * onResume registers it.
	 */
	protected OnSharedPreferenceChangeListener prefListener;

	/**
	 * A single static listener shared by every preference passed to initSummary. It shows the raw
	 * value as the summary, or for a ListPreference the display entry matching that value, and
	 * returning true lets the change be saved.
	 */
	private static OnPreferenceChangeListener summaryProvider = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			final String stringValue = value.toString();
			CharSequence summaryPref = stringValue;
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int prefIndex = listPreference.findIndexOfValue(stringValue);
				// If the value is not among the list's entry values, findIndexOfValue returns -1
				// and the summary is cleared to null.
				summaryPref = (prefIndex >= 0) ? listPreference.getEntries()[prefIndex] : null;
			}
			preference.setSummary(summaryPref);
			return true;
		}
	};

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		
		// Must run before addPreferencesFromResource so the widgets use the same file that
		// initSummary and the block below read directly.
		getPreferenceManager().setSharedPreferencesName("UTILS_PREFERENCE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			addPreferencesFromResource(R.xml.pref_oreo);

			// Opens settings for Android 8.0
			NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// This channel ID must match the one passed to the channel-settings intent below.
			NotificationChannel pushNotifications = notificationManager.getNotificationChannel("NOTIFICATION_CHANNEL_DEFAULT_DUP");
			final SharedPreferences preferences = getContext().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			// An empty string is stored when the channel has no sound, so the saved value mirrors
			// the channel's current sound each time the screen is built.
			String ringtone = "";
			if (pushNotifications.getSound() != null) {
				ringtone = pushNotifications.getSound().toString();
			}
			preferencesEditor.putString("pref_notifications_ringtone", ringtone);
			preferencesEditor.apply();

			Preference notificationSoundPref = findPreference(getString(R.string.pref_reminder_notifications_alarm_ringtone));
			notificationSoundPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// From Android 8.0 the notification channel owns the sound, so the click opens
					// the system channel settings instead of an in-app picker.
					Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					i.putExtra(Settings.EXTRA_CHANNEL_ID, "NOTIFICATION_CHANNEL_DEFAULT_DUP");
					i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
					startActivity(i);
					return true;
				}
			});
		} else {
			addPreferencesFromResource(R.xml.pref);
		}

		setHasOptionsMenu(true);

		// Handle if user is from EU
		updateConsentPreference();

		// Backup & Restore
		findPreference(getString(R.string.pref_backup)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The fragment currently in the container is removed and the backup screen is
				// added. The back stack entry lets Back reverse the swap.
				Fragment currentFrag = getParentFragmentManager().findFragmentById(R.id.fragment_container);
				BackupRestoreFragment backupFrag = new BackupRestoreFragment();

				getParentFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_close_exit, R.anim.slide_in_left, R.anim.slide_out_right)
				.remove(currentFrag)
				.add(R.id.fragment_container, backupFrag, "fragmentTransfer")
				.addToBackStack(null)
				.commit();

				// Runs the committed transaction right away instead of waiting for it to be
				// scheduled.
				getParentFragmentManager().executePendingTransactions();

				return true;
			}
		});

		// Privacy
		Preference pref = findPreference("pref_privacy");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), HelpActivity.class);
				// HelpActivity receives the page address under the extra key "ARG_URL".
				intent.putExtra("ARG_URL", ServiceUrls.buildUrl(ServiceURL.PRIVACY_URL, requireContext()));
				startActivity(intent);
				return true;
			}
		});
		// initSummary dereferences the preference it gets, so each of these keys must exist in
		// whichever XML resource was loaded.
		initSummary(findPreference("STARTUP_HOME_MODE"));
		initSummary(findPreference("pref_time_format"));
		initSummary(findPreference("pref_theme"));
	}

	/**
	 * Attaches the shared listener, then calls it once with the stored value so the summary is
	 * correct when the screen opens. A missing key is passed as "".
	 */
	private static void initSummary(Preference p) {
		p.setOnPreferenceChangeListener(summaryProvider);
		final SharedPreferences sharedPref = p.getContext().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
		summaryProvider.onPreferenceChange(p,
				sharedPref.getString(p.getKey(), ""));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void updateConsentPreference() {
		// Reads the consent status held by the User Messaging Platform SDK.
		ConsentInformation eUConsent = UserMessagingPlatform.getConsentInformation(requireContext());
		// Only a REQUIRED status shows the consent entry and makes it clickable. Any other status
		// hides it.
		boolean isRequired = eUConsent.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;

		Preference prefEuConsent = findPreference("pref_consent");

		// Setup the prefConsent for EU users only, hide otherwise
		if (isRequired) {
			prefEuConsent.setSummary(getString(R.string.message_gdpr));
			prefEuConsent.setVisible(true);
			prefEuConsent.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(androidx.preference.Preference preference) {
					// Form errors are only logged, and the click is always reported as handled.
					UserMessagingPlatform.showPrivacyOptionsForm(requireActivity(), error -> logConsentResult(error));
					return true;
				}

				// Logs the error code and message at warning level. A null error produces no log.
				private static void logConsentResult(@Nullable FormError error) {
					if (error != null) {
						Log.w("EU Consent", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
					}
				}
			});
		} else {
			prefEuConsent.setSummary(getString(R.string.message_ccpa));
			// The hidden entry still gets a summary, which is not displayed while it is invisible.
			prefEuConsent.setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			// Gives the preference list the app's default background color.
			int color = ContextCompat.getColor(requireActivity(), R.color.background_default);
			view.setBackgroundColor(color);
		}
		return view;
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so changes made while the fragment is paused
		// reach no handler here.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		prefListener =
				new OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
						
						// Casts the host to SettingsActivity, so this fragment must be hosted
						// there.
						if (key.equals("pref_primary_sorting") || key.equals("pref_time_format")) {
							// Set the result code so that the caller knows the listing display has changed
							((SettingsActivity) getActivity()).setResultCode(Activity.RESULT_OK);
						}
						if (key.equals("STARTUP_HOME_MODE") || key.equals("pref_enable_fast_scroll")) {
							// Finishes this activity, then starts a fresh task with MainActivity
							// below this activity's own intent. The settings screen then reopens
							// on top of a restarted main screen that picks up the new setting.
							requireActivity().finish();
							TaskStackBuilder.create(requireActivity())
								.addNextIntent(new Intent(getActivity(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
								.addNextIntent(requireActivity().getIntent())
								.startActivities();
						}
						if (key.equals("pref_theme")) {
							// Passes the stored theme value, or "" if none is stored.
							NightModeHelper.setNightMode(prefs.getString("pref_theme", ""));
						}
					}
				};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Checked only on Android 8.0 and later. The prompt appears each time the view is
			// created while the app cannot post notifications.
			ReminderManager reminderManager = new ReminderManager(getContext());
			if (!reminderManager.canPostNotifications()) {
				showNotificationPermissionDialog("Notifications are not enabled for this app, REMINDER feature will NOT WORK until you enable it. Do you want to open Notification Settings and enable it now?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * The positive button runs the caller's action, while Cancel only dismisses the dialog.
	 */
	private void showNotificationPermissionDialog(String message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setTitle("Notification Permissions")
			.setMessage(message)
			.setPositiveButton("OK", onClickListener)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
