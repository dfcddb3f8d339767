/*
 * Mutable record of one friend's profile and status, with comparators for ordering lists by
 * activity or by sort key.
 */
package de.jalvivik.monorail;

import java.util.Comparator;

public final class Friend {
	public String sortkey;
	public String login;
	public String email;
	public String birthday;
	public String photoUrl;
	public int userId;
	/**
	 * Volatile so updates to activity, away message and online state made on one thread are
	 * visible to readers on others.
	 */
	public volatile int activity;
	public volatile String awayMessage;
	public volatile boolean online;

    /**
     * Ascending by activity, with ties broken by sortkey; sortkey must be non-null for both
     * arguments.
     */
    public static final Comparator<Friend> ACTIVITY_COMPARATOR = new Comparator<Friend>() {
	    @Override
	    public int compare(Friend lhs, Friend rhs) {
			if (lhs.activity == rhs.activity) {
				return lhs.sortkey.compareTo(rhs.sortkey);
			} else {
				return lhs.activity > rhs.activity ? 1 : -1;
			}
	    }
    };

	public static final Comparator<Friend> NAME_COMPARATOR = new Comparator<Friend>() {
		@Override
		public int compare(Friend lhs, Friend rhs) {
			return lhs.sortkey.compareTo(rhs.sortkey);
		}
	};


	Friend() {
	}

	public String toString() {
		return login;
	}
}
