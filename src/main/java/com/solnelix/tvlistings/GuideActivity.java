/*
 * Shows guide content in one fragment container, either a single show or a pager over navigation
 * programs, depending on the launching intent. Episode and show screens are stacked on top through
 * the back stack. navigationPrograms is static, so it outlives any one instance until onDestroy
 * resets it. lastCheckTime is renewed on each toolbar title change and checked on resume, and more
 * than 1800 idle seconds finishes with RESULT_CANCELED. finish returns the pager's current
 * position to the caller. The screen also loads a backdrop bitmap through Glide into a layer of
 * the background, and places an adaptive banner ad.
 */
package com.solnelix.tvlistings;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.fragments.GuidePagerFragment;
import app.fragments.SeasonEpisodesFragment;
import app.fragments.ShowManagerFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.solnelix.models.GuideListing;
import com.solnelix.models.Show;

import app.schedule.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AppCompatActivity
{
    /**
     * Filled from the intent's "GUIDE_NAVIGATION_PROGRAMS" extra and replaced with an empty list
     * in onDestroy.
     */
    public static List navigationPrograms = new ArrayList<>();
    /**
     * Fallback toolbar title, used when setToolbarTitle gets a null title; saved across
     * recreation.
     */
    String activityTitle = "";
    /**
     * Epoch seconds of the last recorded activity, compared against 1800 in checkSessionTimeout.
     */
    long lastCheckTime = 0;
    /**
     * Set by BackgroundImageTarget once the backdrop loads; later calls to loadBackgroundImage on
     * this instance reuse it instead of loading again.
     */
    Drawable backgroundDrawable = null;

    /**
     * Stays OK unless the session timeout finishes the activity.
     */
    int resultCode = RESULT_OK;

    /** The view to show the ad. */
    private FrameLayout adContainer;

    // The AdView to show ad.
    private AdView adView;

    // Adaptive banner size for the current screen width.
    private AdSize buildAdSize()
    {
        Configuration theConfig = getResources().getConfiguration();
        // Sizes the banner to the current screen width in dp for the present orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, theConfig.screenWidthDp);
    }
    /*
    Show the guide pager based on criteria provided by the parameters
     */
    private void showQuickNavigation(int position, int titleSource)
    {
        // Same tag that getNavigationPosition and getPagerTitleSource look up.
        String tag = "fragmentGuideQuickNavigation";
        GuidePagerFragment fragment = new GuidePagerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("GUIDE_NAVIGATION_POSITION", position);
        arguments.putInt("GUIDE_PAGER_TITLE_SOURCE", titleSource);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, tag)
                .commit();
        // Runs the transaction at once, so the pager can be found by tag right away.
        getSupportFragmentManager().executePendingTransactions();
    }

    /*
    Show either a single show or the program pager, depending on the request type
     */
    private void handleIntent()
    {
        Intent intent = getIntent();
        String requestType = intent.getStringExtra("GUIDE_REQUEST_TYPE");
        activityTitle = intent.getStringExtra("GUIDE_ACTIVITY_TITLE");
        // Only "SHOW" and "PROGRAM" are handled; any other value adds no fragment.
        switch (requestType)
        {
            case "SHOW":
                showShow(intent.getStringExtra("tvObjectId"),intent.getStringExtra("stationId"));
                break;
            case "PROGRAM":
                // When the extras are absent, the title source defaults to 1 and the position to
                // 0.
                int titleSource = intent.getIntExtra("GUIDE_PAGER_TITLE_SOURCE",1);
                int position = intent.getIntExtra("GUIDE_NAVIGATION_POSITION",0);
                // Show the Fragment based parameters
                if(intent.hasExtra("GUIDE_NAVIGATION_PROGRAMS"))
                {
                    // Without the extra, the static list keeps whatever it already holds.
                    navigationPrograms =(List)intent.getSerializableExtra("GUIDE_NAVIGATION_PROGRAMS");
                }

                showQuickNavigation(position, titleSource);
                setToolbarTitle(activityTitle,"");
                break;
        }
    }

    public void checkSessionTimeout()
    {
        long currentEpoch = TimeUtils.getCurrentEpochSeconds();
        // Example: last check at 1000, resume at 2900 gives 1900, which is over 1800, so the
        // activity finishes canceled; resuming at 2700 gives 1700, which only moves lastCheckTime
        // to 2700.
        if((currentEpoch - lastCheckTime) > 1800L)
        {
            resultCode = RESULT_CANCELED;
            finish();
        }
        else
        {
            lastCheckTime = TimeUtils.getCurrentEpochSeconds();
        }
    }

    /*
    Return the position of the current program
     */
    public int getNavigationPosition()
    {
        String fragmentTag = "fragmentGuideQuickNavigation";
        Fragment f = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if(f != null)
        {
            GuidePagerFragment guidePagerFragment = (GuidePagerFragment) f;
            return guidePagerFragment.getCurrentProgramPosition();
        }
        else
        {
            // -1 means no pager is shown, as with a "SHOW" request.
            return -1;
        }
    }

    /*
    Return the type of title being displayed on the pager
     */
    public int getPagerTitleSource()
    {
        String fragmentTag = "fragmentGuideQuickNavigation";
        Fragment f = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if(f != null)
        {
            GuidePagerFragment guidePagerFragment = (GuidePagerFragment) f;
            return guidePagerFragment.getSourceTitle();
        }
        else
        {
            // -1 means no pager is present to report a title source.
            return -1;
        }
    }

    /*
    Show the episodes for the give season
     */
    public void showEpisodes(String tvObjectId, int season)
    {
        String tag = "fragmentGuideEpisodes";
        // The current fragment is hidden, not removed, so popping the back stack shows it again.
        Fragment previousFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Create a new Fragment and show it
        SeasonEpisodesFragment fragment = new SeasonEpisodesFragment();

        Bundle arguments = new Bundle();
        arguments.putString("ARG_TVOBJECT_ID", tvObjectId);
        arguments.putInt("ARG_SEASON", season);
        fragment.setArguments(arguments);

        // Show the new fragment on top of the previous one
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,R.anim.slide_in_left,R.anim.slide_out_right)
                .hide(previousFragment)
                .add(R.id.fragment_container, fragment, tag)
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /*
    Show the show for the given tvObjectId and stationId
     */
    public void showShow(String tvObjectId, String stationId)
    {
        String tag = "fragmentGuideShow";
        // Create a new Fragment and show it
        ShowManagerFragment fragment = new ShowManagerFragment();
        Bundle arguments = new Bundle();
        arguments.putString("tvObjectId", tvObjectId);
        arguments.putString("stationId",stationId);
        fragment.setArguments(arguments);
        // Not added to the back stack and hides nothing; it is used as the first screen for a
        // "SHOW" request.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,R.anim.slide_in_left,R.anim.slide_out_right)
                .add(R.id.fragment_container, fragment, tag)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void showShowForListing(Show show, GuideListing listing)
    {
        // Both values are needed to build the arguments; otherwise a toast is shown and no
        // fragment is added.
        if(show != null && listing != null)
        {
            String tag = "fragmentGuideShow";
            Fragment previousFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Create a new Fragment and show it
            ShowManagerFragment fragment = new ShowManagerFragment();
            Bundle arguments = new Bundle();
            arguments.putString("tvObjectId", show.getTvObjectId());
            arguments.putString("stationId", listing.getStationId());
            fragment.setArguments(arguments);
            // Show the new fragment on top of the previous one
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .hide(previousFragment)
                    .add(R.id.fragment_container, fragment, tag)
                    .addToBackStack(null)
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        else
        {
            Toast errorMsg = Toast.makeText(getBaseContext(), "This program is not belong to a TV series", Toast.LENGTH_LONG);
            errorMsg.show();
        }
    }

    public void setToolbarTitle(String title, String subTitle)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // A null title falls back to activityTitle unless that is empty; an empty title that
            // is passed in is applied as is and clears the title.
            if(title == null)
            {
                if(!"".equals(activityTitle))
                {
                    title = activityTitle;
                    actionBar.setTitle(title);
                }
            }
            else
            {
                actionBar.setTitle(title);
            }
            // A null subtitle leaves the existing one unchanged, while "" clears it.
            if(subTitle != null)
            {
                actionBar.setSubtitle(subTitle);
            }
        }
        // Each title change counts as activity and resets the session timeout clock.
        lastCheckTime = TimeUtils.getCurrentEpochSeconds();
    }

    public void updateTitleForFragment(String fragmentTag, String title)
    {
        switch (fragmentTag)
        {
            // Episode screens put the text in the title and clear the subtitle.
            case "FragmentGuideEpisodes":
                setToolbarTitle(title,"");
                break;
            case "FragmentGuide":
                // This case clears the title and shows the text as the subtitle.
                setToolbarTitle("",title);
                break;
            default:
                setToolbarTitle(activityTitle,"");
                break;
        }
    }

    public void setBackgroundDrawable(Drawable resource)
    {
            // Show the image as the backdrop
            // Set the Drawable resource to the Background
            View layout = findViewById(R.id.guide_whole_layout);
            // Expects the layout background to be a LayerDrawable with a layer of id
            // guide_inner_background_image; only that layer is replaced.
            LayerDrawable background = (LayerDrawable) layout.getBackground();
            background.setDrawableByLayerId(R.id.guide_inner_background_image, resource);
            background.invalidateSelf();
    }

    public void loadBackgroundImage()
    {
        if(backgroundDrawable == null)
        {
            Configuration theConfig = getResources().getConfiguration();
            int width = theConfig.screenWidthDp;
            int height = theConfig.screenHeightDp;
            // Caps the width at 300 and scales the height by the same ratio; for example 600x1000
            // gives a ratio of 2.0 and a size of 300x500, while widths of 300 or less keep their
            // size.
            double ratio = (width * 1.0) / 300;
            if(width > 300)
            {
                width = 300;
                height = (int) (height / ratio);
            }

            RequestOptions options = new RequestOptions();
            // DATA caches the source image on disk; centerInside fits it inside the target size
            // without cropping.
            options = options.diskCacheStrategy(DiskCacheStrategy.DATA).centerInside();
            Glide.with(this).asBitmap().apply(options)
                    .load(R.drawable.tv_backdrop).into(new BackgroundImageTarget(this, width, height));
        }
        else
        {
            setBackgroundDrawable(backgroundDrawable);
        }
    }

    @Override
    public void finish()
    {
        Intent data = new Intent();
        // Bundle up the data to be sent back to be the calling activity
        int currentProgramId = getNavigationPosition();
        data.putExtra("GUIDE_NAVIGATION_POSITION", currentProgramId);
        // The result must be set before super.finish() so the caller receives the position and
        // code.
        setResult(resultCode, data);
        super.finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /**
     * The View parameter gives it the click-handler signature; it only delegates to normal back
     * handling.
     */
    public void onBackPressed(View v)
    {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the fragments, so handleIntent is skipped
        // and only the title and timestamp are read back.
        if(savedInstanceState != null)
        {
            activityTitle = savedInstanceState.getString("activityTitle");
            // The key matches the one written in onSaveInstanceState.
            lastCheckTime = savedInstanceState.getLong("lastCheckInterface");
        }
        else
        {
            lastCheckTime = TimeUtils.getCurrentEpochSeconds();
            handleIntent();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Runs on each creation; a new instance starts with a null drawable, so it loads through
        // Glide again.
        loadBackgroundImage();
        // Create an ad.
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainer.addView(adView);
        AdSize adSize = buildAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the ad view before the activity is torn down.
        adView.destroy();
        super.onDestroy();
        // Resets the static list, so a later instance does not see this session's programs.
        navigationPrograms = new ArrayList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id. home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every resume checks the idle time, which may finish the activity at once.
        checkSessionTimeout();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("activityTitle", activityTitle);
        outState.putLong("lastCheckInterface",lastCheckTime);
    }
}
