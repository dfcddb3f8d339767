/*
 * Fetches a JSON list from a subclass-chosen API endpoint and shows it in a sticky-header list
 * view, with a text view doubling as the empty and error message. Start-up either replays the JSON
 * cached in the history entry or loads it afresh. Each response goes through updateFrom, which
 * stores it, and updateLayout, which builds items with the subclass's makeItem on a worker thread.
 * It then creates or refreshes the adapter on the UI thread and restores the saved scroll
 * position. Loading clears the history entry's cache first, so a restored scroll position only
 * applies to data that was cached.
 */
package de.jalvivik.monorail;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import de.jalvivik.http.HttpParams;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.json.JSONArray;
import de.jalvivik.json.JSONObject;
import de.jalvivik.widget.BaseAdapterWithHeaders;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Part that loads a JSON list from the API and shows it in a list with sticky section headers.
 * It supports refreshing and restores cached data and scroll position from its history entry.
 */
abstract class ListBasedPart<I> extends Part implements AdapterView.OnItemClickListener {

	protected final TextView infoView;
	protected final HistoryManager.WebEntry historyEntry;
	protected BaseAdapterWithHeaders<I> adapter;
	protected StickyListHeadersListView listView;
	/**
	 * Holds the most recent successful response, or null after a failed load.
	 */
	protected JSONObject lastResponse;
	private final String apiUrl;

	ListBasedPart(MainActivity activity, String url, HistoryManager.WebEntry historyEntry) {
		super(activity);
		this.apiUrl = url;
		this.historyEntry = historyEntry;
		setContentView(R.layout.part_generic_textview);
		this.infoView = (TextView) findViewById(R.id.infoView);
	}

    @Override
    Filter getFilter() {
        // Before the first successful load no adapter exists, so there is nothing to filter and
        // null is returned.
        if (adapter == null) {
            return null;
        } else {
            return adapter.getFilter();
        }
    }

	@Override
	final boolean isRefreshable() {
		return true;
	}

	@Override
	final boolean isWebReplacement() {
		return true;
	}

	abstract HttpParams apiParams();

	@Override
	final boolean canRefresh() {
		// A refresh gesture is allowed only when the list cannot scroll further up (direction -1),
		// i.e. it is at its top, or when no list has been built yet.
		if (listView == null) {
			return true;
		}

		return !ViewCompat.canScrollVertically(listView.getWrappedList(), -1);
	}

	@Override
	final void onRefresh() {
		loadData();
	}

	@Override
	void onStart() {
        // The history entry may be null; with cached JSON present the network request is skipped
        // entirely.
        if (historyEntry!=null && historyEntry.cachedData!=null) {
            updateFrom((JSONObject) historyEntry.cachedData);
        } else {
            loadData();
        }
    }

	private void updateFrom(JSONObject jsonObject) {
        lastResponse = jsonObject;

        // Writing the response back to the history entry is what lets onStart restore it later
        // without reloading.
        if (historyEntry != null) {
            historyEntry.cachedData = lastResponse;
        }

        // Assume everything is ok at this point
        JSONObject mainResult = jsonObject.getJSONObject("result");
        // A response without "result" leaves the current display unchanged.
        if (mainResult != null) {
            String[] sections = Utils.toStringArray(mainResult
                    .getJSONArray("sections"));
            JSONArray list = mainResult
                    .getJSONArray("list");
            updateLayout(sections, list);
        }
    }

    abstract I makeItem(Object child);

	private void updateLayout(final String[] sections, final JSONArray list) {
		// Missing sections or list arrays in the stored or received JSON trigger a fresh load
		// instead of rendering.
		if (sections == null || list == null) {
			loadData();
			return;
		}

		new AsyncTask<Void, Void, List<I>>() {

            @Override
            protected List<I> doInBackground(Void... params) {
                long starttime = System.currentTimeMillis();
                List<I> items = new ArrayList<I>(list.size());

                // An item whose makeItem throws NoSuchElementException is dropped silently; any
                // other throwable is reported and that item is also dropped, so one bad entry
                // never aborts the whole list.
                for (Object child : list) {
                    try {
                        I item = makeItem(child);
                        items.add(item);
                    } catch (NoSuchElementException e) {
                        // ignore
                    } catch (Throwable e) {
                        MonoApplication.reportException("Error in building list", e);
                    }
                }
                Log.d("ListBasedPart",
                        "duration=" + (System.currentTimeMillis() - starttime));
                return items;
            }

            @Override
            protected void onPostExecute(List<I> items) {
                // onPostExecute runs on the UI thread, so all view changes happen here rather than
                // in doInBackground.
                updateFinished();
                if (adapter == null) {
                    // Create adapter from scratch
                    listView = new StickyListHeadersListView(activity);
                    adapter = makeAdapter(sections, items);
                    // The info view is registered as the list's empty view, so it shows when the
                    // adapter has no items.
                    listView.setEmptyView(infoView);
                    listView.setAdapter(adapter);
                    listView.setClickable(true);
                    listView.setOnItemClickListener(ListBasedPart.this);
                    ((FrameLayout) getView()).addView(listView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    final Animation enAnimation = new AlphaAnimation(0, 1);
                    enAnimation.setDuration(300);
                    listView.startAnimation(enAnimation);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    adapter.updateData(sections, items);
                    // A failed load before may have hidden the list
                    listView.setVisibility(View.VISIBLE);
                }

                // Only positions from 0 to the adapter's count are restored; loadData sets the
                // position to -1, so freshly loaded data is never scrolled.
                if (historyEntry != null && historyEntry.scrollPosition >= 0
                        && historyEntry.scrollPosition <= adapter.getCount()) {
                    // The negative header overlap shifts the restored item down so it is not
                    // hidden beneath the sticky section header.
                    listView.getWrappedList()
                            .setSelectionFromTop(historyEntry.scrollPosition,
                                    -listView.getHeaderOverlap(historyEntry.scrollPosition));
                }

                infoView.setVisibility(View.GONE);
                // The text is reset to the no-results message so that, when shown as the empty
                // view, it no longer displays an earlier error.
                infoView.setText(R.string.no_results);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	protected void updateFinished() {
	}

	private void loadData() {
		debug("loadData");
		if (historyEntry != null) {
			// Dropping the cache and scroll position keeps stale data and offsets from being
			// reapplied to the new response.
			historyEntry.cachedData = null;
			historyEntry.scrollPosition = -1;
		}
        activity.getApi(apiUrl, apiParams(), new JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                updateFrom(response);
            }

            @Override
            public void onException(Throwable error) {
                lastResponse = null;

                // 0: no network connection
                if (Utils.networkStatus(activity) == 0) {
                    infoView.setText(R.string.error_no_internet);
                } else {
                    infoView.setText(R.string.error_list_load);
                }
                if (listView!=null) {
                    // The list is made invisible rather than removed so a later successful load
                    // can show it again.
                    listView.setVisibility(View.INVISIBLE);
                }
                infoView.setVisibility(View.VISIBLE);
            }
        });
	}

    abstract BaseAdapterWithHeaders<I> makeAdapter(String[] sections, List<I> items);

    @Override
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

	public void onSpinEvent(Event.Simple event) {
		// Only a credentials change reloads; other simple events are ignored.
		if (event == Event.Simple.CREDENTIALS_CHANGED) {
			loadData();
		}
	}


}
