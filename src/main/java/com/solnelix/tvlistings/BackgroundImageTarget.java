/*
 * Receives a Glide bitmap load sized for the guide backdrop and hands the result to its
 * GuideActivity. On success it stores a drawable built from a copy of the bitmap on the activity
 * and applies it as the background. On failure it posts a runnable to the main thread that clears
 * this target through Glide.
 */
package com.solnelix.tvlistings;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

class BackgroundImageTarget extends CustomTarget<Bitmap>
{
    /**
     * Receives both the stored drawable and the background update once the bitmap is ready.
     */
    final GuideActivity activity;
    Context context;
    /**
     * Bound to the main looper, so the clear posted on failure runs on the UI thread after this
     * callback has returned.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    BackgroundImageTarget(GuideActivity activity, int width, int height)
    {
        super(width, height);
        this.activity = activity;
        this.context = activity;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
    {
        // A mutable copy is wrapped, so the drawable the activity keeps has its own pixels rather
        // than the bitmap Glide manages.
        activity.backgroundDrawable = new BitmapDrawable(this.context.getResources(), bitmap.copy(bitmap.getConfig(), true));
        activity.setBackgroundDrawable(activity.backgroundDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeHolder)
    {
        // Do nothing
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable)
    {
        super.onLoadFailed(errorDrawable);
        // Clearing is posted instead of done inline, because Glide does not allow a target to be
        // cleared from inside its own callback.
        handler.post(new ClearTargetRunnable(this));
    }
}
