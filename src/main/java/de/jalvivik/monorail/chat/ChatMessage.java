package de.jalvivik.monorail.chat;

import android.graphics.Color;
import android.text.SpannableString;

import de.jalvivik.monorail.UserInfo;

/**
 * Immutable record of one chat line; the timestamp is taken when the object is built, not when the
 * line was sent.
 */
public final class ChatMessage
{
	/**
	 * Chat name of the user that sent this message.  May be null.
	 */
	public final String sender;

	/**
	 * Text of this message.
	 */
	public final SpannableString message;

	/**
	 * Seconds of this message since the Epoch (January 1, 1970, 00:00 UTC).
	 */
	public final int time;

	/**
	 * Color of this message; black if no special color is necessary.
	 */
	public final int color;

	ChatMessage(String text)
	{
		this(null, new SpannableString(text));
	}

	ChatMessage(String text, int color)
	{
		this(null, new SpannableString(text), color);
	}

	ChatMessage(String line_author, String text)
	{
		this(line_author, new SpannableString(text));
	}

	ChatMessage(String line_author, String text, int color)
	{
		this(line_author, new SpannableString(text), color);
	}

	/**
	 * The reverse flag is accepted but not used; smileys are rendered only when allow_smilies is
	 * set.
	 */
	ChatMessage(String author, String line, char tag, boolean reverse,
		    boolean allow_smilies, UserInfo info)
	{
		this(author, ChatUtils.renderChat(author, tag, line, allow_smilies, info));
	}

	ChatMessage(String author, SpannableString converted)
	{
		this(author, converted, Color.BLACK);
	}

	ChatMessage(String author, SpannableString converted, int color)
	{
		this.sender = author;
		this.message = converted;
		// Whole seconds since the Epoch in an int, e.g. 1700000000123 ms becomes 1700000000; the
		// value overflows past the year 2038.
		this.time = (int)(System.currentTimeMillis()/1000L);
		this.color = color;
	}

}
