/*
 * A RecyclerView that clears its adapter whenever it is detached from its window, so the detached
 * view no longer holds the adapter.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views as the adapter is removed.
        swapAdapter(null, true);
    }
}
