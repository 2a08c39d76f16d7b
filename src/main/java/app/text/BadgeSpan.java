/*
 * Replaces a run of text with a filled rounded badge, sizing it from a scaled copy of the line's
 * paint and padding it by a sixth of the scaled text size on each side.
 */
package app.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text as a badge: a rounded rectangle in the badge colour with the text in the
 * text colour, optionally scaled down. The line keeps the height of the surrounding text.
 */
public class BadgeSpan extends ReplacementSpan {
    private final int backgroundColor;
    private final int textColor;
    private final float textScale;

    public BadgeSpan(int backgroundColor, int textColor) {
        this(backgroundColor, textColor, 1f);
    }

    public BadgeSpan(int backgroundColor, int textColor, float textScale) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.textScale = textScale;
    }

    /**
     * With a 36-pixel text size and scale 1 the padding is 6 pixels, which is also the corner
     * radius.
     */
    private float padding(Paint paint) {
        return paint.getTextSize() * textScale / 6f;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Metrics come from the unscaled paint so the line's height does not change.
            paint.getFontMetricsInt(fm);
        }
        // A copy is scaled so the caller's paint keeps its size.
        Paint badgePaint = new Paint(paint);
        badgePaint.setTextSize(paint.getTextSize() * textScale);
        return Math.round(badgePaint.measureText(text, start, end) + 2 * padding(paint));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Paint badgePaint = new Paint(paint);
        badgePaint.setTextSize(paint.getTextSize() * textScale);
        float pad = padding(paint);
        float width = badgePaint.measureText(text, start, end) + 2 * pad;
        Paint.FontMetrics metrics = badgePaint.getFontMetrics();

        // The badge spans the scaled ascent to descent around baseline y, not the whole line from
        // top to bottom.
        RectF rect = new RectF(x, y + metrics.ascent, x + width, y + metrics.descent);
        badgePaint.setColor(backgroundColor);
        badgePaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, pad, pad, badgePaint);

        badgePaint.setColor(textColor);
        canvas.drawText(text, start, end, x + pad, y, badgePaint);
    }
}
