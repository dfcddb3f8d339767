/*
 * Array adapter that pairs each displayed item with an entry at the same index in a parallel
 * actions array and disables rows whose action is null. Normal and drop-down views are restyled on
 * every bind: enabled rows in plain white, disabled rows in bold grey.
 */
package de.jalvivik.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ExtendedArrayAdapter<T, T2> extends ArrayAdapter<T2> {

	/**
	 * actions must be at least as long as strings, because isEnabled indexes it by row position;
	 * any null entry turns areAllItemsEnabled off.
	 */
	public ExtendedArrayAdapter(Context context, int layoutId, T[] actions,
			T2[] strings) {
		super(context, layoutId, strings);
		this.actions = actions;
		
		for (T a : actions)
			if (a == null) {
				allItemsEnabled = false;
				break;
			}
	}
	
	private boolean allItemsEnabled = true;
	private final T[] actions;
	
	/**
	 * Both states set typeface and colour, because a recycled view may still carry the other
	 * style.
	 */
	private void updateView(int position, TextView view) {
		if (isEnabled(position)) {
			view.setTypeface(Typeface.DEFAULT);
			view.setTextColor(0xFFFFFFFF);
		} else {
			view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			view.setTextColor(0xFF666666);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getView(position, convertView, parent);
		updateView(position, v);
		return v;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView v = (TextView) super.getDropDownView(position, convertView, parent);
		updateView(position, v);
		return v;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return allItemsEnabled;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return actions[position] != null;
	}

}
