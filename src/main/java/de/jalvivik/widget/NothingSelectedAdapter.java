/*
 * Wraps a spinner adapter and adds a placeholder row at position 0; every other position maps to
 * position minus one of the wrapped adapter. The closed placeholder shows the wrapped first item
 * in grey. Its dropdown row is an empty TextView and is disabled, so it cannot be picked. When the
 * wrapped adapter has no items the count stays 0, so no placeholder appears.
 */
package de.jalvivik.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class NothingSelectedAdapter implements SpinnerAdapter, ListAdapter {
	final SpinnerAdapter adapter;
	final Context context;

	public NothingSelectedAdapter(SpinnerAdapter adapter, Context context) {
		this.adapter = adapter;
		this.context = context;
	}

	// Position 0 is the placeholder: it shows the first item greyed out
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// The wrapped views must be TextViews. The colour is set on every call because a
			// recycled view may carry the other colour.
			TextView view = ((TextView) adapter.getView(0, convertView, parent));
			view.setTextColor(0xffc0c0c0);
			return view;
		}
		TextView view = ((TextView) adapter.getView(position - 1, convertView, parent));
		view.setTextColor(0xff000000);
		return view;
	}

	// This provides the View for the Dropdown List when clicked on
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The placeholder row is a new empty TextView on each call; convertView is not reused.
		return position == 0 ? new TextView(context) : adapter.getDropDownView(position - 1, convertView, parent);
	}

	@Override
	public int getCount() {
		int count = adapter.getCount();
		// For example 3 items give 4 rows; 0 items give 0.
		return count == 0 ? 0 : count + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The placeholder gets id -1.
		return position >= 1 ? adapter.getItemId(position - 1) : position - 1;
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because the placeholder row is disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return (position != 0);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

}
