package de.jalvivik.monorail.chat;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.json.JSONObject;

public final class DialogData extends ChatData
{
	/** Is the dialog target offline? */
	public volatile boolean offline;

	/** Is the dialog target typing currently? */
	public volatile boolean typing;

	/** The away message of the dialog target, or null. */
	public String awayMessage;

	/**
	 * Info about the dialog partner, or null if not known.
	 */
	public JSONObject dialogPartnerInfo;

	DialogData(String name)
	{
		super(name);
	}

	/**
	 * A new message from the partner ends the typing indicator, so typing is cleared before the
	 * post.
	 */
	void addMessage(ChatMessage msg)
	{
		synchronized (messages) {
			this.messages.add(msg);
		}

		this.typing = false;
		EventBus.instance.post(this);
	}
}
