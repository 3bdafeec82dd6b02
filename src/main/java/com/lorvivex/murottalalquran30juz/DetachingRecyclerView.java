/*
 * A RecyclerView that drops its adapter when it leaves the window, so a list that is no longer
 * shown stops holding its adapter and bound item views.
 */
package com.lorvivex.murottalalquran30juz;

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

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// This runs after the base detach, and passing true removes and recycles the current item
		// views instead of keeping them for the next adapter.
		swapAdapter(null, true);
	}
}
