/*
 * Fills one pager page from a ShowViewModel.ProgramDetail. onViewCreated observes the LiveData
 * that loadProgram gets for this page's arguments. showDetail then either shows a status banner or
 * writes the listing, airings, cast and poster into the layout. The stored detail drives the
 * series button and the reminder menu. The menu builds a Reminder from the listing and saves it
 * through ReminderManager, asking for the notification permission first and applying the chosen
 * minutes once it is granted.
 */
package app.fragments;

import app.adapter.CastAdapter;
import app.data.ServiceUrls;
import app.guide.ShowViewModel;
import app.network.HttpClient;
import app.schedule.ReminderManager;
import app.schedule.TimeUtils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.GuideListing;
import com.solnelix.models.ProgramFull;
import com.solnelix.models.Reminder;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.List;
import java.util.Locale;

/**
 * One page of GuideActivity's program pager: the airing's title, episode, time, station,
 * description and poster, the program's other airings and its cast, with a reminder menu and the
 * way to its series. The details are kept per page in ShowViewModel.
 */
public class ProgramDetailFragment extends Fragment {
    /**
     * Obtained from the activity, so all pages share it. pagerProgram also reads the pager's
     * program list from it.
     */
    ShowViewModel viewModel;
    View rootView = null;
    Bundle args;
    /**
     * Read from GUIDE_TIME_FORMAT in onCreate. airTime treats any value other than "24" or "6"
     * like "12".
     */
    String timeFormat = "12";
    /**
     * Stays null until the first delivery. The series button and the reminder menu do nothing
     * until then.
     */
    ShowViewModel.ProgramDetail detail = null;
    /** Minutes chosen while the notification permission was asked for; -1 when none. */
    int pendingMinutes = -1;

    /**
     * Registered while the fragment is constructed, because registration has to happen before the
     * fragment is created.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A grant with no pending choice does nothing. A denial only shows a toast. The
                // pending minutes are reset either way.
                if (isGranted && pendingMinutes >= 0) {
                    setReminder(pendingMinutes);
                } else if (!isGranted) {
                    Toast.makeText(requireContext(), "Notification permission denied!", Toast.LENGTH_LONG).show();
                }
                pendingMinutes = -1;
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment was created without arguments.
        args = requireArguments();
        timeFormat = args.getString("GUIDE_TIME_FORMAT", "12");
        viewModel = new ViewModelProvider(requireActivity()).get(ShowViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_program_detail, container, false);
        rootView.findViewById(R.id.reminder_button).setOnClickListener(this::showReminderMenu);
        rootView.findViewById(R.id.series_button).setOnClickListener(v -> {
            if (detail != null && detail.listing != null) {
                ((GuideActivity) requireActivity()).showShowForListing(detail.show, detail.listing);
            }
        });
        rootView.findViewById(R.id.button_banner).setOnClickListener(v -> {
            // The spinner shown here is hidden by the next showDetail.
            rootView.findViewById(R.id.banner_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);
            loadProgram();
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the view's lifecycle, so a destroyed view gets no more updates.
        loadProgram().observe(getViewLifecycleOwner(), this::showDetail);
    }

    private androidx.lifecycle.LiveData<ShowViewModel.ProgramDetail> loadProgram() {
        // A missing requestStartTime is read as 0.
        return viewModel.getProgram(args.getString("stationId"), args.getString("programId"),
                args.getString("eprogramId"), args.getString("tvObjectId"), args.getLong("requestStartTime"));
    }

    /** Status 1 no internet, 2 server error, anything else no data; the button retries. */
    private void showStatusBanner(int status) {
        TextView title = rootView.findViewById(R.id.text_banner_title);
        TextView message = rootView.findViewById(R.id.text_banner_content);
        if (status == 1) {
            title.setText(R.string.no_internet_title);
            message.setText(R.string.no_internet_message);
        } else if (status == 2) {
            title.setText(R.string.server_error_title);
            message.setText(R.string.server_error_message);
        } else {
            title.setText(R.string.no_show_data_title);
            message.setText(R.string.no_show_data_message);
        }
        rootView.findViewById(R.id.banner_layout).setVisibility(View.VISIBLE);
    }

    private void showDetail(ShowViewModel.ProgramDetail detail) {
        // The detail is stored even for an error status. The menu's listing check then guards
        // against a detail without a listing.
        this.detail = detail;
        rootView.findViewById(R.id.loading_panel).setVisibility(View.GONE);
        // A positive status is an error. Zero or below goes on and expects a listing.
        if (detail.status > 0) {
            showStatusBanner(detail.status);
            return;
        }
        rootView.findViewById(R.id.banner_layout).setVisibility(View.GONE);
        GuideListing listing = detail.listing;

        ((TextView) rootView.findViewById(R.id.program_title)).setText(listing.getTitle());
        // "S2 E5 - Title" for a series episode, else the subtitle alone.
        String episode = listing.getSubtitle();
        if (listing.getSeasonNumber() > 0 && listing.getEpisodeNumber() > 0) {
            episode = String.format(Locale.US, "S%d E%d", listing.getSeasonNumber(), listing.getEpisodeNumber())
                    + ("".equals(episode) ? "" : " - " + episode);
        }
        setText(R.id.program_episode, episode);
        setText(R.id.program_time, airTime(listing));
        // A station number of 0 or less leaves the call sign alone.
        String station = listing.getOnScreenCallSign();
        // Whole numbers are padded like the pager's titles, so 5 shows as "005" and 5.1 as is.
        if (listing.getStationNumber() > 0) {
            station += " - " + (listing.getStationNumber() % 1 == 0
                    ? String.format(Locale.US, "%03.0f", listing.getStationNumber()) : String.valueOf(listing.getStationNumber()));
        }
        setText(R.id.program_station, station);
        setText(R.id.program_description, listing.getCopyText());

        LinearLayout airings = rootView.findViewById(R.id.airings_list);
        // Rows are cleared first, so a repeated delivery does not add them twice.
        airings.removeAllViews();
        for (GuideListing airing : detail.airings) {
            // An empty airing type adds nothing. Any other type is shown in parentheses after the
            // call sign.
            View row = LayoutInflater.from(airings.getContext()).inflate(android.R.layout.simple_list_item_2, airings, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(airTime(airing));
            ((TextView) row.findViewById(android.R.id.text2)).setText(airing.getOnScreenCallSign()
                    + ("".equals(airing.getAiringType()) ? "" : " (" + airing.getAiringType() + ")"));
            airings.addView(row);
        }
        rootView.findViewById(R.id.airings_label).setVisibility(detail.airings.isEmpty() ? View.GONE : View.VISIBLE);

        LinearLayout cast = rootView.findViewById(R.id.cast_list);
        cast.removeAllViews();
        // The adapter only builds the views. Each getView gets no recycled view, so every cast row
        // is new.
        CastAdapter castAdapter = new CastAdapter(cast.getContext(), detail.cast);
        for (int i = 0; i < castAdapter.getCount(); i++) {
            cast.addView(castAdapter.getView(i, null, cast));
        }
        rootView.findViewById(R.id.cast_label).setVisibility(detail.cast.isEmpty() ? View.GONE : View.VISIBLE);

        showImage();
    }

    private void setText(int id, String text) {
        TextView view = rootView.findViewById(id);
        view.setText(text);
        // Null and empty text both hide the view, so missing fields leave no blank gap.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** "Mon, Jan 5, 2026  8:00 PM - 9:00 PM", the clock as GUIDE_TIME_FORMAT says ("6", "12", "24"). */
    private String airTime(GuideListing listing) {
        String times;
        if ("24".equals(timeFormat)) {
            times = listing.getStartClock() + " - " + listing.getEndClock();
        } else if ("6".equals(timeFormat)) {
            times = listing.getStartTimeAmPm() + " - " + listing.getEndTimeAmPm();
        } else {
            times = listing.getStartTimeText() + " - " + listing.getEndTimeText();
        }
        return listing.getStartDayName() + ", " + listing.getStartDateText() + "  " + times;
    }

    /** The pager's program of this page, or null. */
    private ProgramFull pagerProgram() {
        List<ProgramFull> programs = viewModel.getGuideShows();
        // A missing GUIDE_PAGER_POSITION reads as 0. A position outside the list, or a null list,
        // gives null.
        int position = args.getInt("GUIDE_PAGER_POSITION");
        return programs != null && position >= 0 && position < programs.size() ? programs.get(position) : null;
    }

    /** The series poster, else the program's own image. */
    private String[] imageName() {
        // The series image is used whenever the detail carries a show.
        if (detail.show != null) {
            return new String[]{detail.show.getImgDir(), detail.show.getImgName()};
        }
        ProgramFull program = pagerProgram();
        // Two empty strings make showImage fall back to the default poster.
        return program == null ? new String[]{"", ""} : new String[]{program.getShowImageDir(), program.getShowImageName()};
    }

    /** Loads the poster as ShowManagerFragment does: only with images enabled, and on Wi-Fi when so set. */
    private void showImage() {
        ImageView imageView = rootView.findViewById(R.id.program_image);
        String[] image = imageName();
        SharedPreferences prefs = requireContext().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        boolean enabled = ((TVListingsApplication) requireActivity().getApplication()).isEnabled();
        // Only the name is checked. With directory "a" and name "b.jpg", the URL is the resource
        // base plus "a/b.jpg".
        if (image[1] != null && !image[1].isEmpty() && enabled
                && (!prefs.getBoolean("pref_images_wifi_only", false) || HttpClient.isWifiConnected(getContext()))) {
            String url = String.format("%s%s/%s", ServiceUrls.buildUrl(ServiceURL.RESOURCE_URL, requireContext()), image[0], image[1]);
            // The default poster stays as the placeholder while the image loads.
            Glide.with(this).load(url).placeholder(R.drawable.future_food_movie_default).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.future_food_movie_default);
        }
    }

    private void showReminderMenu(View anchor) {
        if (detail == null || detail.listing == null) {
            return;
        }
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        menu.inflate(R.menu.moreinfo);
        menu.setOnMenuItemClickListener(this::onReminderSelected);
        menu.show();
    }

    private boolean onReminderSelected(MenuItem item) {
        int id = item.getItemId();
        // Any other item, at_start_time included, maps to 0 minutes.
        int minutes = id == R.id.five_minutes_early ? 5 : id == R.id.ten_minutes_early ? 10
                : id == R.id.fifteen_minutes_early ? 15 : id == R.id.thirty_minutes_early ? 30
                : id == R.id.one_hour_early ? 60 : 0;
        if (new ReminderManager(requireContext()).hasNotificationPermission()) {
            setReminder(minutes);
        } else {
            pendingMinutes = minutes;
            // The launcher's callback calls setReminder with pendingMinutes only if the permission
            // is granted.
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    private void setReminder(int minutes) {
        GuideListing l = detail.listing;
        // Reminders are refused from one minute before the start onward.
        if (TimeUtils.getCurrentEpochSeconds() > l.getStartTimeUTC() - 60L) {
            Toast.makeText(getContext(), "Error: This program has started!", Toast.LENGTH_LONG).show();
            return;
        }
        String[] image = imageName();
        // The poster directory and name come from imageName, so a reminder carries the same image
        // as the page.
        Reminder reminder = new Reminder(l.getProgramId(), l.getParentProgramId(), l.getStationId(), l.getTitle(),
                l.getSubtitle(), l.getSeasonNumber(), l.getEpisodeNumber(), l.getStartTimeUTC(), l.getEndTimeUTC(),
                l.getAiringType(), l.getCategory(), l.getRating(), l.getTvObjectId(), l.getOnScreenCallSign(),
                l.getStationNumber(), "", "", image[0], image[1], l.getAutoId(), 0, 0L);
        new ReminderManager(requireContext()).saveReminder(reminder, minutes);
        Toast.makeText(getContext(), "Reminder set successfully!", Toast.LENGTH_LONG).show();
    }
}
