/*
 * Drops the adapter when the view leaves the window, after the base detach handling has run, so
 * the view stops holding the adapter while detached.
 */
package com.mivorio.dev936288.app1071765;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * <p>A RecyclerView that releases its adapter when it is detached from the window.</p>
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views already bound, and the call follows
        // super so the base detach handling runs with the adapter still set.
        swapAdapter(null, true);
    }
}
