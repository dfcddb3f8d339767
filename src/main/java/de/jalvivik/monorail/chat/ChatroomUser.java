package de.jalvivik.monorail.chat;

import android.graphics.Color;

import de.jalvivik.monorail.MonoApplication;
import de.jalvivik.monorail.UserInfo;

/**
 * Users are equal by case-insensitive name, while ordering uses the sort key first; equal names
 * always yield equal keys, so the two agree.
 */
public final class ChatroomUser implements Comparable<ChatroomUser>
{

	/**
	 * The user's chat name.
	 */
	public final String name;

	/**
	 * Bit mask of the user's rights in this room.
	 */
	public int rights;

	/**
	 * Status flag characters, e.g. 'a' for away and 'm'/'f' for the gender.
	 */
	public String status;

	/**
	 * Sortkey created per ChatUtils.sortkey for natural comparison ordering.
	 */
	private final String sortkey;

	ChatroomUser(String name)
	{
		this(name, 0, "");
	}

	ChatroomUser(String name, int rights, String status)
	{
		this.name = name;
		this.rights = rights;
		this.status = status;
		// The sort key is computed once from the name, which cannot change; rights and status are
		// not part of it.
		this.sortkey = ChatUtils.sortkey(name);
	}

	/**
	 * Compare by sortkey.
	 */
	@Override
	public int compareTo(ChatroomUser anotherUser)
	{
		int keyVal = this.sortkey.compareTo(anotherUser.sortkey);

		/*
		 * In case their sortkeys are equal, compare them by name.
		 */
		if (keyVal == 0)
			return this.name.compareToIgnoreCase(anotherUser.name);
		else
			return keyVal;
	}

	/**
	 * Hash of the lower-case user name.
	 */
	@Override
	public int hashCode()
	{
		return (this.name.toLowerCase().hashCode());
	}

	/**
	 * Two users are equal iff their names are equal, ignoring case.
	 *
	 * @param user the object to compare
	 * @return True if both object are equal; false otherwise
	 */
	@Override
	public boolean equals(Object user)
	{
		if (user == null)
			return false;

		if (user == this)
			return true;

		if (!(user instanceof ChatroomUser))
			return false;

		return ((ChatroomUser)user).name.toLowerCase().equals(
		                              this.name.toLowerCase());
	}

	public int gender()
	{
		if (this.status.indexOf('m') != -1)
			return 1;
		else if (this.status.indexOf('f') != -1)
			return 2;
		else
			return 0;
	}

	public boolean isAway()
	{
		return this.status.indexOf('a') != -1;
	}

	public boolean isOp()
	{
		// Mask 0x0C covers the permanent (8) and temporary (4) operator bits set in roomRights.
		return (this.rights & 0x0C) != 0;
	}

	public boolean isTempOp()
	{
		return (this.rights & 0x04) != 0;
	}

	public boolean isMuted()
	{
		// A user is muted unless talk bit 1 is set; 'b' sets it and 'B' clears it.
		return (this.rights & 0x01) == 0;
	}

	/**
	 * Get the preferred color this user should be displayed by.
	 *
	 * @return color to draw user name in
	 */
	public int preferredColor()
	{
		// Bit 16 or permanent operator bit 8 gives red, which takes priority over the
		// temporary-operator color.
		if ((this.rights & (16 | 8)) != 0) {
			return 0xFFD02020;
		}
		// temporary operators
		else if ((this.rights & 4) != 0) {
			return 0xFFB0D2F7;
		}
		else if (this.status.indexOf('p') != -1) {
			UserInfo userInfo = MonoApplication.instance.getUserInfo();
			// friends keep the default color
			if (userInfo == null || !userInfo.hasFriend(this.name))
				return 0xFF808080;
			else
				return Color.BLACK;
		}

		return Color.BLACK;
	}

}
