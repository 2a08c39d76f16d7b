/*
 * Clears a background image target through Glide, using the target's own context, when the posting
 * handler runs it.
 */
package com.solnelix.tvlistings;

import com.bumptech.glide.Glide;

class ClearTargetRunnable implements Runnable
{
    final BackgroundImageTarget target;

    ClearTargetRunnable(BackgroundImageTarget theTarget)
    {
        target = theTarget;
    }

    @Override
    public void run()
    {
        Glide.with(target.context).clear(target);
    }
}
