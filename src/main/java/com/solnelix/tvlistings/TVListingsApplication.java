/*
 * Sets up mobile ads and applies the saved theme when the process starts. It also holds app-wide
 * values that other screens read and change: a status label, a media type, an enabled flag and a
 * lazily loaded RSA public key.
 */
package com.solnelix.tvlistings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.schedule.NightModeHelper;
import app.schedule.TimeUtils;

import java.security.interfaces.RSAPublicKey;

public class TVListingsApplication extends MultiDexApplication {
    public String statusLabel = "None";
    RSAPublicKey publicKey = null;
    private String mediaType = "movie";
    private boolean enabled = true;

    public String getMediaType() {
        return mediaType;
    }

    public synchronized RSAPublicKey getPublicKey() {
        // Loaded on first request and then cached; synchronized so that concurrent first calls
        // load it only once.
        if (this.publicKey == null) {
            this.publicKey = TimeUtils.loadPublicKey(this.getBaseContext());
        }
        return this.publicKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialization runs with an empty completion callback, so nothing waits for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        try {
            // Set night mode from preferences
            SharedPreferences prefs = getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
            // The theme defaults to following the system when no preference is stored; any
            // exception is only printed, so startup goes on.
            String nightMode = prefs.getString("pref_theme", "MODE_NIGHT_FOLLOW_SYSTEM");
            NightModeHelper.setNightMode(nightMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
