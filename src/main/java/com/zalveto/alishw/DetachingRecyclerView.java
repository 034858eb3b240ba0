/*
 * A RecyclerView that takes its adapter away when it is detached from the window, so the adapter
 * stops holding on to this view.
 */
package com.zalveto.alishw;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context ) {
        super( context );
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views; if the view is attached
        // again it has no adapter until one is set.
        swapAdapter( null, true );
    }
}
