/*
 * Extends RecyclerView so that taking the view off its window also drops its adapter.
 */
package com.ixtavio.chinesemusic.fulloffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A recyclerview that detaches the adapter when leaving the screen.
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
	                             int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Swapping in a null adapter with true recycles the current item views and releases the
		// adapter, so a reattached view shows nothing until an adapter is set again.
		swapAdapter(null, true);
	}
}
