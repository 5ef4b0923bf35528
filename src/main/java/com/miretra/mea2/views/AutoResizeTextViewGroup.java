/*
 * Keeps a group of AutoResizeTextView instances at one shared text size, the smallest any of them
 * has shrunk to. Each added view reports its resizes here: a shrink below the shared size is
 * pushed to the others, and a grow above it is pushed back down.
 */
package com.miretra.mea2.views;

import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class AutoResizeTextViewGroup implements AutoResizeTextView.OnTextResizeListener {
	private List<AutoResizeTextView> views;
	/**
	 * Starts at Float.MAX_VALUE so the first reported size is always smaller and becomes the
	 * shared size.
	 */
	private float size = Float.MAX_VALUE;

	public AutoResizeTextViewGroup() {
		views = new ArrayList<AutoResizeTextView>();
	}
	
	public void addView(AutoResizeTextView view) {
		if (view != null) {
			views.add(view);
			view.setOnResizeListener(this);
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onTextResize(AutoResizeTextView textView, float oldSize, float newSize) {
		if (newSize < size) {
			size = newSize;
			for (AutoResizeTextView view : views) {
				if (view != textView && view.getTextSize() != size)
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		} else if (newSize > size) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
