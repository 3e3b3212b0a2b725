package com.ixlerel.dev14664.app724455;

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

	/**
	 * Once detached, the view keeps no adapter, so after reattaching it shows nothing until an
	 * adapter is set again.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		//detach the adapter from the view, allowing the recycled views to be garbage collected
		swapAdapter(null, true);
	}
}
