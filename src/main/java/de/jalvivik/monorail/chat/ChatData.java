package de.jalvivik.monorail.chat;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.monorail.Event;
import de.jalvivik.monorail.MonoApplication;
import de.jalvivik.monorail.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for handling data of either a chatroom or a dialog.
 */
public class ChatData implements Comparable<ChatData>
{
	/**
	 * List of messages in this chat.
	 */
	public final List<ChatMessage> messages = new ArrayList<ChatMessage>();

	/**
	 * The room/target's name.
	 */
	public final String name;

	/**
	 * Unsent chat message.
	 */
	public String unsentMessage;

	/**
	 * Whether this chat has new content since the user last viewed it.
	 */
	private boolean isUnread = false;

	/**
	 * Create a basic chat data representation.
	 * @param name the room/dialog partner's name
	 */
	ChatData(String name)
	{
		// The name is both the sort key and the room or partner identifier; it must not be null,
		// since compareTo lowercases it.
		this.name = name;
	}

	protected UserInfo getUserInfo()
	{
		return MonoApplication.instance.getUserInfo();
	}

	/**
	 * @return true if room has been marked unread but not been viewed yet; false
	 * otherwise
	 */
	public synchronized boolean isUnread()
	{
		return isUnread;
	}

	/**
	 * Marks the room as unread.
	 */
	void markUnread()
	{
		boolean was_unread;

		// Reading and setting the flag under one lock makes exactly one of several concurrent
		// callers see the change and post the event.
		synchronized (this) {
			was_unread = isUnread;
			isUnread = true;
		}

		// The event is posted outside the lock so that subscribers can call back into this object
		// without holding its monitor.
		if (!was_unread)
			EventBus.instance.post(new Event.ChatDataEvent(Event.ChatDataEvent.Type.MARKED_UNREAD, this));
	}

	/**
	 * Remove the unread marker from a chatroom (e.g. if the user has viewed it).
	 */
	public void markRead()
	{
		boolean was_unread;

		synchronized (this) {
			was_unread = isUnread;
			isUnread = false;
		}

		// Only a real unread-to-read transition posts MARKED_READ, so repeated calls stay silent.
		if (was_unread)
			EventBus.instance.post(new Event.ChatDataEvent(Event.ChatDataEvent.Type.MARKED_READ, this));
	}

	@Override
	public int compareTo(ChatData other)
	{
		// Case-insensitive by name only; two chats whose names differ only in case compare as
		// equal.
		return name.toLowerCase().compareTo(other.name.toLowerCase());
	}
}
