/*
 * Shows a station's listings as swipeable day pages with matching tabs. On first launch the
 * station ID and start day come from the intent, and the name, call sign and number are read from
 * StationDao; on recreation they come from the saved state instead. The toolbar subtitle combines
 * the call sign and the formatted number. Each resume compares the time since the last check with
 * a 30-minute limit and closes the screen with RESULT_CANCELED once it has passed.
 */
package com.solnelix.tvlistings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.DayPagerAdapter;
import app.data2.StationDao;
import app.schedule.TimeUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.solnelix.models.Station;

import java.util.Locale;
import java.util.concurrent.Callable;

public class StationListingsActivity extends AppCompatActivity {
    DayPagerAdapter pagerAdapter;
    ViewPager2 viewPager;

    /**
     * Filled from TimeUtils.getDayOptions in onCreate; the first element of each row is used as a
     * tab label.
     */
    String[][] tabTitles = null;
    String stationId = "";
    String stationTitle = "";
    String stationCallSign = "";
    double stationNumber = 0.0d;
    int startDay = 0;
    /**
     * Epoch seconds of the latest freshness check, saved under the key "lastCheckInterface".
     */
    long lastCheckTime = 0;
    int resultCode = Activity.RESULT_OK;
    private String noDataTitle = "";
    private String noDataDetails = "";
    private boolean hasNoData = false;

    private void applyTabTitle(TabLayout.Tab tab, int position) {
        // A position past the end of tabTitles gets an empty label, not an index error.
        tab.setText(tabTitles.length > position ? tabTitles[position][0] : "");
    }

    /**
     * Marks the result as cancelled and shows the error title in a snackbar; a type other than 1
     * or 2 shows an empty message.
     */
    public void showError(int type, Callable retryAction) {
        resultCode = Activity.RESULT_CANCELED;
        String msg = "";
        if (type == 1) {
            msg = getResources().getString(R.string.conn_error_title);
        } else if (type == 2) {
            msg = getResources().getString(R.string.server_error_title);
        }
        Snackbar.make(findViewById(R.id.fragment_container), msg, Snackbar.LENGTH_LONG).show();
    }

    public void checkStaleData() {
        long currentTime = TimeUtils.getCurrentEpochSeconds();
        // Example: last check at 1000 and now 2900 gives 1900 seconds, over the 1800-second limit,
        // so the screen closes; at 2700 the difference is 1700 and the check time moves to now.
        if (currentTime - this.lastCheckTime > 30 * 60) {  // older than 30 minutes
            resultCode = Activity.RESULT_CANCELED;
            finish();
        } else {
            // The time is reset only while the data is fresh, so each resume within 30 minutes of
            // the previous check pushes the limit forward.
            this.lastCheckTime = TimeUtils.getCurrentEpochSeconds();
        }
    }

    public String getNoDataDetails() {
        return noDataDetails;
    }

    public String getNoDataTitle() {
        return noDataTitle;
    }

    public boolean hasNoData() {
        return hasNoData;
    }

    public void setHasNoData(boolean hasNoData) {
        this.hasNoData = hasNoData;
    }

    public void setNoData(String title, String details) {
        noDataTitle = title;
        noDataDetails = details;
    }

    public void finish() {
        setResult(resultCode);
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_in_right);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_listings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            lastCheckTime = TimeUtils.getCurrentEpochSeconds();
            Intent i = getIntent();
            stationId = i.getStringExtra("STATION_ID");
            // A missing extra becomes an empty ID before it is used for the database lookup.
            if (stationId == null) {
                stationId = "";
            }
            startDay = i.getIntExtra("numberDay", 0);
            StationDao db = new StationDao(this, true);
            db.open();
            Station s = db.getStation(stationId);
            stationTitle = s.getStationFullName();
            stationCallSign = s.getCallSign();
            stationNumber = s.getStationNumber();
            db.close();
        } else {
            stationId = savedInstanceState.getString("stationId");
            stationTitle = savedInstanceState.getString("stationTitle");
            stationCallSign = savedInstanceState.getString("stationCallSign");
            stationNumber = savedInstanceState.getDouble("stationNumber");
            noDataTitle = savedInstanceState.getString("noDataTitle");
            noDataDetails = savedInstanceState.getString("noDataDetails");
            lastCheckTime = savedInstanceState.getLong("lastCheckInterface");
        }

        tabTitles = TimeUtils.getDayOptions();
        // Whole numbers are zero-padded to three digits, so 7.0 becomes "007"; other numbers keep
        // one decimal with a minimum width of three, so 7.5 becomes "7.5" and 12.5 becomes "12.5".
        String formattedStationNumber = stationNumber % 1.0d == 0.0d ? String.format(Locale.US, "%03.0f", stationNumber) : String.format(Locale.US, "%03.1f", stationNumber);
        this.pagerAdapter = new DayPagerAdapter(this, this.stationId);
        this.viewPager = findViewById(R.id.viewPager);
        this.viewPager.setAdapter(this.pagerAdapter);
        // Keeps one page on each side of the current page built.
        this.viewPager.setOffscreenPageLimit(1);
        // Page 0 is already the adapter's first page, so the jump is needed only for later days;
        // false skips the scroll animation.
        if (this.startDay > 0) {
            this.viewPager.setCurrentItem(this.startDay, false);
        }

        // The mediator builds one tab per page and labels each through applyTabTitle.
        new TabLayoutMediator((TabLayout) findViewById(R.id.tabLayout), this.viewPager, true, true, (tab, position) -> applyTabTitle(tab, position)).attach();
        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(this.stationTitle);
            actionBar.setSubtitle(this.stationCallSign + " - " + formattedStationNumber);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onResume() {
        super.onResume();
        // Also runs on the first resume, where lastCheckTime was just set, so only a return after
        // a long pause closes the screen.
        checkStaleData();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("stationId", this.stationId);
        outState.putString("stationTitle", this.stationTitle);
        outState.putString("stationCallSign", this.stationCallSign);
        outState.putDouble("stationNumber", this.stationNumber);
        outState.putString("noDataTitle", this.noDataTitle);
        outState.putString("noDataDetails", this.noDataDetails);
        outState.putLong("lastCheckInterface", this.lastCheckTime);
    }
}
