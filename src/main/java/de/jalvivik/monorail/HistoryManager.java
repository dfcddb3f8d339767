/*
 * Keeps the app's back stack as a list of entries ordered from oldest to newest, where the last
 * element is the current screen. Web entries describe one request each, with its method, url and
 * page-cache fields. Tab entries name a chat-based part by type and internal name. The add methods
 * push entries and trim the list to thirty, the back and remove methods pop or filter it, and the
 * save and restore methods move the web entries through a Bundle as Parcelables. The id counter is
 * static, so ids are unique across all managers in the process.
 */
package de.jalvivik.monorail;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import de.jalvivik.http.HttpClient.HttpMethod;
import de.jalvivik.json.JSONArray;
import de.jalvivik.monorail.Part.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class HistoryManager {

	private static final String BUNDLE_HISTORY_ENTRIES = "hmHistory";

	/**
	 * Both subclasses share one parcel layout: type byte, title and state Bundle first, then the
	 * subclass fields. The creator reads them back in that same order.
	 */
	abstract static class Entry implements Parcelable {

		String title;
		Bundle state;
		final Type internalType;

		Entry(Type type, String title) {
			internalType = type;
			this.title = title;
		}

		public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {

			@Override
			public Entry createFromParcel(Parcel in) {
				Type type = Type.fromOrdinal(in.readByte());
				String title = in.readString();
				Entry result;
				// State is read here, before the subclass constructors consume their own fields,
				// because writeToParcel writes it right after the title.
				Bundle state = (Bundle) in.readValue(null);
				try {
					switch (type) {
					case WEB:
						result = new WebEntry(in, title);
						break;
					default:
						result = new TabEntry(type, in, title);
						break;
					}
					result.state = state;
					return result;
				} catch (Throwable tr) {
					MonoApplication.reportException("HistoryManager", tr);
					return new WebEntry(HttpMethod.GET, "/home", null, null, null, false);
				}
			}

			@Override
			public Entry[] newArray(int size) {
				return new Entry[size];
			}

		};

		public boolean matchesUrl(String url, String data) {
			return false;
		}

		public boolean matchesFullUrl(String url) {
			return false;
		}

		/**
		 * Two distinct objects can be equal only when both are tab entries with the same type and
		 * internal name. A web entry equals only itself, so repeated visits to one url stay as
		 * separate history entries.
		 */
		@Override
		public boolean equals(Object entry) {
			if (this == entry) {
				return true;
			}
			if ((this instanceof TabEntry) && (entry instanceof TabEntry)) {
				TabEntry te1 = (TabEntry) this;
				TabEntry te2 = (TabEntry) entry;
				return (te1.internalType == te2.internalType) && te1.internalName().equals(te2.internalName());
			}
			return false;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeByte((byte) internalType.intValue());
			out.writeString(title);
			out.writeValue(state);
		}

		public abstract String internalName();

	}

	static class TabEntry extends Entry {

		private final String internalName;

		TabEntry(ChatBasedPart<?> item) {
			super(item.internalType(), item.subTitle());
			internalName = item.internalName();
		}

		TabEntry(Type type, Parcel in, String title) {
			super(type, title);
			internalName = in.readString();
		}

		public static final Parcelable.Creator<Entry> CREATOR = Entry.CREATOR;

		@Override
		public String internalName() {
			return internalName;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(internalName);
		}

	}

	static class WebEntry extends Entry {

		final HttpMethod method;
		final String url;
		final String params;
		final String fragment;
		final long id;
		final boolean htmlOnly;

		int scrollPosition;
		String cachedForm;
		Object cachedData;

		WebEntry(HttpMethod method, String url, String params, String fragment, String title, boolean htmlOnly) {
			super(Type.WEB, title);
			scrollPosition = -1;
			// Ids come from the static counter, so every web entry gets a new id, including one
			// rebuilt from a parcel. findWebEntry looks pages up by this id.
			id = ++currentId;
			this.method = method;
			this.url = url;
			this.params = params;
			this.fragment = fragment;
			this.htmlOnly = htmlOnly;
		}

		WebEntry(Parcel in, String title) {
			// Java evaluates arguments left to right, so the fields are read in the order
			// writeToParcel wrote them: method, url, params, fragment, then the htmlOnly flag.
			this(HttpMethod.valueOf(in.readString().toUpperCase()), in.readString(), in.readString(), in.readString(),
					title, in.readInt() == 1);
		}

		public static final Parcelable.Creator<Entry> CREATOR = Entry.CREATOR;

		@Override
		public boolean matchesUrl(String url, String data) {
			// A null data matches any params; otherwise params must match exactly.
			return url.equals(this.url) && (data == null || data.equals(this.params));
		}

		@Override
		public boolean matchesFullUrl(String url) {
			// Example: url "/a" with params "x=1" matches only "/a?x=1", while with null or empty
			// params it matches "/a".
			if ((params == null) || params.isEmpty()) {
				return url.equals(this.url);
			}
			return url.equals(this.url + "?" + this.params);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(method.toString());
			out.writeString(url);
			out.writeString(params);
			out.writeString(fragment);
			out.writeInt(htmlOnly ? 1 : 0);
		}

		@Override
		public String internalName() {
			return method + " " + url + "?" + params + "#" + fragment;
		}

	}

	/**
	 * currentWebEntry returns this when no web entry exists. It is one static object, so writes to
	 * its fields are seen by every caller.
	 */
	private static final WebEntry DUMMY_ENTRY = new WebEntry(HttpMethod.GET, "/home", "", "", null, false);

	private static final int MAX_HISTORY_SIZE = 30;

	private final LinkedList<Entry> history;

	private static long currentId;

	private static void debug(String text) {
	}

	HistoryManager() {
		history = new LinkedList<>();
	}

	private void dumpHistory() {
		debug("##### DUMPING HISTORY #####");
		for (Iterator<Entry> it = history.descendingIterator(); it.hasNext();) {
			Entry entry = it.next();
			switch (entry.internalType) {
			case CHATROOM:
				debug("Chatroom: " + entry.internalName());
				break;
			case DIALOG:
				debug("Dialog: " + entry.internalName());
				break;
			case WEB:
				debug(entry.internalName());
				break;
			default:
			}
		}
	}

	void clear() {
		history.clear();
	}

	void add(ChatBasedPart<?> part) {
		add(new TabEntry(part));
	}

	/**
	 * A tab that is already present is removed first, so re-adding it moves it to the newest
	 * position. Past thirty entries the oldest is dropped, so the thirty-first add evicts the
	 * first entry.
	 */
	void add(Entry entry) {
		if (entry instanceof TabEntry) {
			history.removeLastOccurrence(entry);
		}
		history.add(entry);
		if (history.size() > MAX_HISTORY_SIZE) {
			history.removeFirst();
		}
	}

	void removeAllTabs() {
		for (Iterator<Entry> it = history.descendingIterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry instanceof TabEntry) {
				it.remove();
			}
		}
	}

	/**
	 * Removes every matching tab, not just the newest one.
	 */
	void removeTab(Type type, String internalName) {
		for (Iterator<Entry> it = history.descendingIterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry instanceof TabEntry) {
				TabEntry tab = (TabEntry) entry;
				if ((type == tab.internalType) && internalName.equals(tab.internalName)) {
					it.remove();
				}
			}
		}
	}

	void removeTab(Type type) {
		for (Iterator<Entry> it = history.descendingIterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry instanceof TabEntry && (type == ((TabEntry) entry).internalType)) {
				it.remove();
			}
		}
	}

	Entry current() {
		return history.peekLast();
	}

	/**
	 * Walks from newest to oldest, so this returns the most recent web page even when tabs sit
	 * above it.
	 */
	WebEntry currentWebEntry() {
		for (Iterator<Entry> it = history.descendingIterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry instanceof WebEntry) {
				return (WebEntry) entry;
			}
		}
		return DUMMY_ENTRY;
	}

	/**
	 * Titles run newest first and leave out the current entry. For example, a history of A, B, C
	 * gives B, A.
	 */
	List<String> historyTitles() {
		Iterator<Entry> it = history.descendingIterator();
		if (!it.hasNext()) {
			return new ArrayList<>();
		}
		it.next(); // Skip current
		List<String> result = new ArrayList<>(history.size());
		while (it.hasNext()) {
			result.add(it.next().title);
		}
		return result;
	}

	WebEntry findWebEntry(long id) {
		for (Iterator<Entry> it = history.descendingIterator(); it.hasNext();) {
			Entry entry = it.next();
			if (entry instanceof WebEntry) {
				WebEntry webEntry = (WebEntry) entry;
				if (webEntry.id == id) {
					return webEntry;
				}
			}
		}
		return null;
	}

	final String baseUrl() {
		return currentWebEntry().url;
	}

	boolean canGoBack() {
		return history.size() > 1;
	}

	/**
	 * Pops at most steps entries and never the last one. With five entries, steps 2 leaves three;
	 * with three entries, steps 10 leaves one; steps 0 removes nothing.
	 */
	void goBack(int steps) {
		while (history.size() > 1) {
			if (--steps < 0) {
				break;
			}
			history.removeLast();
		}
	}

	/**
	 * Pops the current entry only when it is a web entry. An empty history, or a tab on top, is
	 * left as it is.
	 */
	void forgetWebEntry() {
		if (history.isEmpty() || !(history.peekLast() instanceof WebEntry)) {
			return;
		}
		history.removeLast();
	}

	int size() {
		return history.size();
	}

	/**
	 * Accepts a single url String or a JSONArray of them; anything else is ignored.
	 */
	void uncache(Object urls) {
		String[] urlStrings;
		if (urls instanceof String) {
			urlStrings = new String[] { (String) urls };
		} else if (urls instanceof JSONArray) {
			urlStrings = Utils.toStringArray((JSONArray) urls);
		} else {
			return;
		}
		for (String url : urlStrings) {
			// Empty strings are skipped, which also keeps charAt(0) below in range.
			if (url.isEmpty()) {
				continue;
			}
			// "prev" clears the cache of the newest web entry. A path starting with '/' clears
			// every web entry whose url begins with it, so "/news" also clears "/news/12". Other
			// strings do nothing.
			if ("prev".equals(url)) {
				currentWebEntry().cachedData = null;
			} else if (url.charAt(0) == '/') {
				for (Iterator<Entry> it = history.descendingIterator(); it.hasNext();) {
					Entry entry = it.next();
					if (entry instanceof WebEntry) {
						WebEntry webEntry = (WebEntry) entry;
						if (webEntry.url.startsWith(url)) {
							webEntry.cachedData = null;
						}
					}
				}
			}
		}
	}

	/**
	 * The whole history is replaced only when the key was saved. The counter is reset to 1 before
	 * the array is read, and on any failure the history is left empty.
	 */
	void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(BUNDLE_HISTORY_ENTRIES)) {
			currentId = 1;
			history.clear();
			try {
				Parcelable[] items = savedInstanceState.getParcelableArray(BUNDLE_HISTORY_ENTRIES);
				for (Parcelable item : items) {
					history.add((Entry) item);
				}
			} catch (Throwable tr) {
				debug(tr.toString());
				currentId = 1;
				history.clear();
			}
		}
	}

	/**
	 * Only web entries are saved and tab entries are dropped, so a restored history holds web
	 * pages only.
	 */
	void onSaveInstanceState(Bundle outState) {
		ArrayList<Parcelable> parcelables = new ArrayList<>();
		for (Entry entry : history) {
			if (entry instanceof WebEntry) {
				parcelables.add(entry);
			}
		}
		outState.putParcelableArray(BUNDLE_HISTORY_ENTRIES,
				parcelables.toArray(new Entry[parcelables.size()]));
	}

	/**
	 * Frees the cached page data of every web entry; scroll positions and cached forms are kept.
	 */
	void onLowMemory() {
		for (Entry entry : history) {
			if (entry instanceof WebEntry) {
				WebEntry webEntry = (WebEntry) entry;
				webEntry.cachedData = null;
			}
		}
	}

}
