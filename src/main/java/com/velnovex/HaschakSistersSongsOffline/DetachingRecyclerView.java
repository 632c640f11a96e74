package com.velnovex.HaschakSistersSongsOffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which immediately unloads all of the views that it was displaying when
 * it becomes detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Order matters: the superclass detach runs first, then the adapter is dropped and its
		// views recycled. A reattached list stays empty until an adapter is set again.
		swapAdapter(null, true);
	}
}
