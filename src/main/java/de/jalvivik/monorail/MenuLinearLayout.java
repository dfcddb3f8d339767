/*
 * A LinearLayoutCompat that draws no divider before a child that is itself a LinearLayoutCompat,
 * uses the base rule for every other child, and logs each check.
 */
package de.jalvivik.monorail;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

/** Explicitly handles dividers between children; no divider before nested LinearLayoutCompat children. */
final class MenuLinearLayout extends LinearLayoutCompat {
	public MenuLinearLayout(Context context) {
		this(context, null);
	}

	public MenuLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected boolean hasDividerBeforeChildAt(int childIndex) {
		Log.d("MenuLinearLayout", "hasDividerBeforeChildAt " + childIndex);
		Log.d("MenuLinearLayout", "dividerHeight=" + getDividerDrawable().getIntrinsicHeight());
		View childAt = getChildAt(childIndex);
		// A nested group returns false even at an index where the base class would draw a divider.
		if (childAt instanceof LinearLayoutCompat) {
			return false;
		}
		return super.hasDividerBeforeChildAt(childIndex);
	}
}
