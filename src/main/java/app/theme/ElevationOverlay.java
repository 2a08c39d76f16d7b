/*
 * Tints a color toward the theme's surface and primary colors according to elevation, using theme
 * values read once from Material attributes or passed to the explicit constructor.
 * overlayIfSurface applies the tint only when the feature is enabled and the color is the theme
 * background. compositeOverlay does the blend, and calculateOverlayFraction supplies its strength.
 */
package app.theme;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ElevationOverlay {

  /**
   * 255 × 0.02 = 5.1, rounded to 5.
   */
  private static final int overlayAlpha = (int) Math.round(255 * 0.02);
  private final boolean enabled;
  private final int surfaceColor;
  private final int primaryColor;
  private final int backgroundColor;
  private final float density;

  public ElevationOverlay(Context context) {
    this(
        MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
        MaterialColors.getColor(context, R.attr.colorSurface, 0),
        MaterialColors.getColor(context, R.attr.colorPrimary, 0),
        MaterialColors.getColor(context, android.R.attr.colorBackground, 0),
        context.getResources().getDisplayMetrics().density);
  }

  private boolean isBackgroundColor(int color) {
    // Compares the fully opaque color with the theme background color.
    return ColorUtils.setAlphaComponent(color, 255) == backgroundColor;
  }

  public float calculateOverlayFraction(float elevation) {
    // A zero or negative density or elevation gives no overlay.
    if (density <= 0 || elevation <= 0) {
      return 0;
    }
    // Logarithmic curve over the elevation in dp, as a fraction capped at 1.
    float dpValue = (float) Math.log1p(elevation / density);
    // For example, elevation 4 px at density 2 gives log1p(2) ≈ 1.099, so (4.5 × 1.099 + 2) / 100
    // ≈ 0.069.
    return Math.min((4.5f * dpValue + 2) / 100f, 1f);
  }

  public int compositeOverlay(int backgroundColor, float elevation) {
    float overlayFraction = calculateOverlayFraction(elevation);
    int backgroundAlpha = Color.alpha(backgroundColor);
    // Blends the opaque background toward surfaceColor by the fraction; the original alpha is put
    // back at the end.
    int compositeColor =
        ColorUtils.blendARGB(
            ColorUtils.setAlphaComponent(backgroundColor, 255), surfaceColor, overlayFraction);
    // No primary tint is added when the fraction is 0 or primaryColor is 0.
    if (overlayFraction > 0 && primaryColor != 0) {
      compositeColor =
          MaterialColors.layer(
              compositeColor,
              ColorUtils.setAlphaComponent(primaryColor, ElevationOverlay.overlayAlpha));
    }
    return ColorUtils.setAlphaComponent(compositeColor, backgroundAlpha);
  }

  public int overlayIfSurface(int backgroundColor, float elevation) {
    // When the feature is off, or the color is not the theme background, the color comes back
    // unchanged.
    if (!enabled || !isBackgroundColor(backgroundColor)) {
      return backgroundColor;
    }
    return compositeOverlay(backgroundColor, elevation);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public ElevationOverlay(
      boolean enabled, int surfaceColor, int primaryColor, int backgroundColor, float density) {
    this.enabled = enabled;
    this.surfaceColor = surfaceColor;
    this.primaryColor = primaryColor;
    this.backgroundColor = backgroundColor;
    this.density = density;
  }
}
