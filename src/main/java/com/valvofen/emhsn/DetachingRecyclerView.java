/*
 * A RecyclerView that, once detached from its window, swaps in a null adapter with existing views
 * removed and recycled, so it stops holding the old adapter's views.
 */
package com.valvofen.emhsn;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the base detach; passing true removes and recycles the current child
        // views rather than keeping them for the next adapter.
        swapAdapter(null, true);
    }
}
