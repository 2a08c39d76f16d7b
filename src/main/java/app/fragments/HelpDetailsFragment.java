/*
 * Shows one help section: a title, then groups of named images loaded from the help directory.
 * onCreate takes the help id from the arguments or the saved state and observes the HelpViewModel.
 * Status changes go to handleStatus, which shows the empty panel or a retry through
 * HelpJSONActivity. The detail goes to showHelp, which builds caption and image views by hand into
 * the sections container. The view model is obtained from the activity, so every fragment of that
 * activity gets the same instance.
 */
package app.fragments;

import app.data.ServiceUrls;
import app.guide.HelpViewModel;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Section;
import com.solnelix.tvlistings.HelpJSONActivity;
import com.solnelix.tvlistings.R;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;
import java.util.concurrent.Callable;

public class HelpDetailsFragment extends Fragment {
    /**
     * Scoped to the host activity, so it outlives this fragment's view.
     */
    HelpViewModel viewModel;

    View rootView = null;
    String helpId = "";

    /**
     * The value is rounded to whole pixels. For example, 280dp at density 2.0 gives 560px, and 1dp
     * at density 1.5 gives 2px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(dp * r.getDisplayMetrics().density);
    }

    /**
     * Status 4 shows the empty panel. Any other positive status offers a retry that refreshes the
     * detail for the current helpId.
     */
    private void handleStatus(Integer status) {
        // Handle any state
        if (status == 4) {
            // Only status 4 hides the loading panel here. Zero or negative statuses do nothing.
            rootView.findViewById(R.id.loading_panel).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_panel).setVisibility(View.VISIBLE);
        }
        else if (status > 0) {
            // The host must be a HelpJSONActivity, or this cast fails.
            HelpJSONActivity parentActivity = (HelpJSONActivity)requireActivity();
            parentActivity.showRetryPanel(status, new Callable() {
                @Override
                public Integer call() {
                    // helpId is read when the retry runs, not when the callback is built.
                    viewModel.refreshDetail(helpId);
                    return 0;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused when the view is recreated.
        if (rootView == null) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            rootView = inflater.inflate(R.layout.fragment_help, container, false);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This is read back in onCreate as the help id when the fragment is restored.
        outState.putString("id",helpId);
    }

    /**
     * The action bar is reset to "Help" even when help is null.
     */
    public void showHelp(Section help) {
        // The loading panel is hidden before the null check, so both the empty and the filled case
        // end the spinner.
        rootView.findViewById(R.id.loading_panel).setVisibility(View.GONE);
        // Assumes a HelpJSONActivity host, like handleStatus.
        HelpJSONActivity hostActivity = (HelpJSONActivity) getActivity();
        hostActivity.setActionBarTexts("Help", "");

        if (help == null)
            rootView.findViewById(R.id.empty_panel).setVisibility(View.VISIBLE);
        else {
            rootView.findViewById(R.id.empty_panel).setVisibility(View.GONE);

            TextView helpTitleView = rootView.findViewById(R.id.help_title);
            helpTitleView.setText(help.getTitle());

            // Views are appended without clearing the container, so each call adds its rows after
            // any already there.
            LinearLayout container = rootView.findViewById(R.id.help_sections_container);
            // The entries and values lists are raw, so the element types are set by these casts.
            for (Section.SectionEntry entry : (List<Section.SectionEntry>) help.getEntries()) {
                // An entry with an empty name gets no caption and only shows its images.
                if (!"".equals(entry.getName())) {
                    LinearLayout.LayoutParams nameViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 1dp margins on every side around each caption.
                    nameViewLP.setMargins(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
                    TextView entryNameView = new TextView(this.getContext());
                    entryNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    entryNameView.setTextColor(getResources().getColor(R.color.colorTextDarkGray));
                    // This adds 2dp of extra line spacing, with the multiplier left at 1.
                    entryNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 1);
                    entryNameView.setLayoutParams(nameViewLP);
                    entryNameView.setText(entry.getName());
                    container.addView(entryNameView);
                }

                for (String imageSrc : (List<String>) entry.getValues()) {
                    // The width is fixed at 280dp and the height follows the image. FIT_CENTER
                    // keeps the aspect ratio inside that width.
                    LinearLayout.LayoutParams imageViewLP = new LinearLayout.LayoutParams(dpToPx(280), LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins are left 5dp, top 20dp, right 5dp and bottom 15dp, which leaves more
                    // room above each image than below it.
                    imageViewLP.setMargins(dpToPx(5), dpToPx(20), dpToPx(5), dpToPx(15));
                    imageViewLP.gravity = Gravity.CENTER_HORIZONTAL;
                    ImageView iv = new ImageView(this.getContext());
                    iv.setLayoutParams(imageViewLP);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    container.addView(iv);

                    // The same directory URL is rebuilt for every image, from the constant and the
                    // current context.
                    String service_path = ServiceUrls.buildUrl(ServiceURL.HELP_URL_DIRECTORY,this.requireContext());

                    // imageSrc is appended as-is to the help directory URL, so any separator has
                    // to come from one side or the other.
                    String image_url = service_path+imageSrc;
                    // DATA keeps the downloaded source bytes on disk, so later loads at other
                    // sizes need no new download.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate()
                            .fitCenter();

                    Glide.with(this.requireContext()).load(image_url).apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(iv);
                }
            }



        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(requireActivity()).get(HelpViewModel.class);

        Bundle bundle = null;
        // On a fresh start the old detail is cleared and the id comes from the arguments. On a
        // restore it comes from the key saved in onSaveInstanceState. If the key is absent, helpId
        // becomes null.
        if (savedInstanceState == null) {
            // clearDetail runs before getDetail is observed below, and only on a fresh start. A
            // restore keeps what the view model already holds.
            viewModel.clearDetail();
            bundle = this.getArguments();
        }
        else
            bundle = savedInstanceState;

        this.helpId = bundle.getString("id");

        // Both observers use the fragment as lifecycle owner, not its view. Because rootView is
        // reused, updates after the view is recreated still land on the same views.
        viewModel.getDetailStatus().observe(this, status -> {
            handleStatus((Integer) status);
        });

        viewModel.getDetail(helpId).observe(this, help -> {
            showHelp((Section)help);
        });

    }


}
