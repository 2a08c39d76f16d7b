/*
 * Maps a mode name to the matching AppCompatDelegate night-mode constant and sets it as
 * AppCompat's default; an unrecognized name leaves the current default unchanged.
 */
package app.schedule;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class NightModeHelper {

    /**
     * Itinakda ang Night Mode na default sa app.
     *
     * @param mode Mode sa pagtatakda.
     */
    public static void setNightMode(String mode) {
        // Matching is exact and case-sensitive, and a null mode throws NullPointerException
        // because a String switch calls hashCode on it.
        switch (mode) {
            case "MODE_NIGHT_AUTO_BATTERY":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                break;

            case "MODE_NIGHT_FOLLOW_SYSTEM":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;

            case "MODE_NIGHT_NO":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            case "MODE_NIGHT_YES":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
        }
    }
}
