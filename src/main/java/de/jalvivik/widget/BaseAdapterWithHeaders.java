/*
 * Base list adapter that shows items under sticky section headers and can narrow them by text.
 * Subclasses supply the item views and a header id per position, and that id indexes the headers
 * array for the header label. Filtering runs through StringFilter: it snapshots the full list
 * once, keeps items whose lowercased toString contains the query, and swaps the result into data,
 * which getCount and getItem read. updateData replaces the list and, once a snapshot exists, the
 * snapshot too.
 */
package de.jalvivik.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.jalvivik.monorail.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class BaseAdapterWithHeaders<T> 
extends BaseAdapter 
implements StickyListHeadersAdapter, Filterable {

	protected List<T> data;
	private String[] headers;
	protected final LayoutInflater inflater;
	
	public BaseAdapterWithHeaders(Activity context, String[] headers, List<T> data) {
		this.headers = headers;
		this.data = data;
		inflater = context.getLayoutInflater();
	}
	
	public void updateData(String[] headers, List<T> data) {
		this.headers = headers;
		this.data = data;
		// A filter that already ran filters the new items from now on.
		synchronized (lock) {
			if (originalData != null)
				originalData = new ArrayList<T>(data);
		}
		notifyDataSetChanged();
	}
	
	@Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
	
	/**
	 * A position out of range yields null instead of throwing.
	 */
	@Override
	public Object getItem(int position) {
		try {
			return data.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_header, parent, false);
            holder.header = convertView.findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        
        // header text is looked up by the position's header id
        int headerid = (int) getHeaderId(position);
        holder.header.setText(headers[headerid]);

        return convertView;
	}
	
	static class HeaderViewHolder {
        public TextView header;
    }
	
	/**
	 * Guards originalData between the filter's worker thread and updateData on the caller's
	 * thread.
	 */
	private final Object lock = new Object();
	/**
	 * Full unfiltered list; null until the first filter run, after which every filter works from
	 * it.
	 */
	private List<T> originalData = null;
	private Filter filter;
	
	private class StringFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// The unfiltered list is captured on the first filter run and kept afterwards;
			// updateData replaces it.
			if (originalData == null) {
				synchronized (lock) {
					originalData = new ArrayList<T>(data);
				}
			}

			if (constraint == null || constraint.length() == 0) {
				synchronized (lock) {
					ArrayList<T> list = new ArrayList<T>(originalData);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Matching is a case-insensitive substring test: the query "ber" keeps "Berlin"
				// and "Bergen" but not "Bremen".
				String filterString = constraint.toString().toLowerCase();

				final List<T> values = originalData;
				final int count = values.size();

				final List<T> newValues = new ArrayList<T>(count);

				for (final T value : values) {
					final String theValue = value.toString().toLowerCase();

					if (theValue.contains(filterString)) {
						newValues.add(value);
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		/**
		 * Runs on the UI thread; an empty result invalidates the list instead of only notifying a
		 * change.
		 */
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// noinspection unchecked
			data = (List<T>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}
	
	/**
	 * One filter is created on first request and reused.
	 */
	@Override
	public Filter getFilter() {
        if (filter == null) {
            filter = new StringFilter();
        }
        return filter;
    }

}
