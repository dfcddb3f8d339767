/*
 * Keeps one chatroom's state (message log, member list, display name and the local user's rights)
 * and updates it from token lists parsed off server lines. joinLeave, roomRights, chatroomMessage
 * and setUserList each change that state, then post the room and/or its member list on the
 * EventBus so views refresh. The message list is guarded by locking the list itself. The users
 * reference and stillInRoom are guarded by this object.
 */
package de.jalvivik.monorail.chat;

import android.graphics.Color;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.monorail.Event;
import de.jalvivik.monorail.MonoApplication;
import de.jalvivik.monorail.Part;
import de.jalvivik.monorail.R;
import de.jalvivik.monorail.UserInfo;
import de.jalvivik.util.NaturalSortedList;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public final class ChatroomData extends ChatData
{
	/**
	 * Used only for the warning line addressed to the local user.
	 */
	private static final int STATUS_COLOR = 0xFFF00000;

	/**
	 * The chatroom's display name, which may be different from the room
	 * name.
	 */
	public String displayName;

	/**
	 * Set to true when we join the room and false when we leave the room; this
	 * flag makes sure that events of parting users aren't reported if we
	 * have left the room ourselves.
	 */
	private volatile boolean stillInRoom = true;

	/**
	 * Users currently in the room.
	 */
	private ChatroomUsers users;

	/**
	 * The local user's rights in this room.
	 */
	public volatile int currentRights;

	ChatroomData(String name)
	{
		super(name);
		this.displayName = name;
		this.users = new ChatroomUsers(this);
	}

	/**
	 * Synchronized because setUserList swaps the whole list under the same lock; callers get
	 * whichever list is current.
	 */
	public synchronized ChatroomUsers users()
	{
		return this.users;
	}

	/**
	 * Appends without posting, so joinLeave and roomRights can add a line and still post the room
	 * only once at their end.
	 */
	private void addMessageInternal(ChatMessage msg)
	{
		synchronized (messages) {
			messages.add(msg);
		}
	}

	void addMessage(ChatMessage msg)
	{
		addMessageInternal(msg);
		EventBus.instance.post(this);
	}

	/**
	 * Posts only on a real change; name must not be null or equals throws.
	 */
	void setDisplayName(String name)
	{
		if (!name.equals(displayName)) {
			displayName = name;
			EventBus.instance.post(this);
		}
	}

	/**
	 * The first char of token 0 picks the event: a lower-case letter is a join, an upper-case
	 * letter is a leave. Token 1 is the user. Joins read decimal rights from token 3 and status
	 * from token 4. Leaves read the actor from token 2, and codes 'S' and 'T' read token 6.
	 */
	void joinLeave(List<String> tokens)
	{
		char evt = tokens.get(0).charAt(0);
		String user = tokens.get(1);
		String lcuser = user.toLowerCase();

		// The user named bot, in any case, is never listed or announced.
		if ("bot".equals(lcuser))
			return;

		UserInfo myUI = getUserInfo();

		if (myUI == null)
			return;

		boolean own_event = lcuser.equals(myUI.getLowerLogin());

		// join/leave messages are shown for our own events, for friends, or
		// if the user wants to see all of them
		boolean force_print = myUI.showJoinMsgs() || own_event || myUI.hasFriend(user);

		if (evt >= 'a' && evt <= 'z') { // join
			int rights = Integer.parseInt(tokens.get(3), 10);

			// Only bit 0x10 counts here; a join with rights 17 has 17 & 0x10 = 16, so our own join
			// sets currentRights to 2, while rights 1 sets 0.
			if (own_event) {
				currentRights =
					((rights & 0x10) != 0) ? 2 : 0;
			}

			synchronized (this) {
				users.add(new ChatroomUser(user, rights, tokens.get(4)));
				if (own_event)
					stillInRoom = true;
			}

			if (force_print)
				addMessageInternal(new ChatMessage(user, "[" + MonoApplication.instance.getString(R.string.chat_join, user) + "]"));
		}
		else if (evt >= 'A' && evt <= 'Z') // leave
		{
			// An 'E' leave changes nothing; the user stays listed.
			if (evt == 'E')
				return;

			synchronized (this) {
				// After we left, further leave events are dropped entirely, so no departures are
				// reported for a room we no longer see.
				if (!this.stillInRoom)
					return;
				this.users.remove(new ChatroomUser(user));
				if (own_event)
					this.stillInRoom = false;
			}

			// operators always see these leave events
			boolean special_msg = force_print
					|| (currentRights > 0 && ((evt == 'B') || (evt == 'C') || (evt == 'M')));
			// Feeds the final check so the room is posted once a leave message was added.
			force_print = special_msg;

			if (special_msg) {
				String actor = tokens.get(2);
				// A "-" actor is shown as the localized text for an operator.
				if ("-".equals(actor))
					actor = MonoApplication.instance.getString(R.string.an_operator);

				int msgid;

				switch (evt) {
				case 'B':
					msgid = R.string.chat_left_B;
					break;

				case 'C':
					msgid = R.string.chat_left_C;
					break;

				case 'D':
					msgid = R.string.chat_left_D;
					break;

				case 'F':
					msgid = R.string.chat_left_F;
					break;

				case 'G':
					msgid = R.string.chat_left_G;
					break;

				case 'H':
					msgid = R.string.chat_left_H;
					break;

				case 'I':
					msgid = R.string.chat_left_I;
					break;

				case 'J':
					msgid = R.string.chat_left_J;
					break;

				case 'K':
					msgid = R.string.chat_left_K;
					break;

				case 'L':
					msgid = R.string.chat_left_L;
					break;

				case 'M':
					msgid = R.string.chat_left_M;
					break;

				case 'N':
					msgid = R.string.chat_left_N;
					break;

				case 'O':
					msgid = R.string.chat_left_O;
					break;

				case 'P':
					msgid = R.string.chat_left_P;
					break;

				case 'Q':
				case 'R':
					msgid = R.string.chat_left_Q;
					break;

				// Returns early, so neither the member list nor the room is posted for this event.
				case 'S':
					// the room is closed and may be replaced by another one
					EventBus.instance.post(new Event.ChatEvent(
								       Event.ChatEvent.Type.FORCE_CLOSE_ROOM, this.name));
					// A replacement room is opened only with at least seven tokens and a token 6
					// longer than three characters.
					if (tokens.size() >= 7)
						if (tokens.get(6).length() > 3) {
							EventBus.instance.post(
								new Event.ChatEvent(
									Event.ChatEvent.Type.FORCE_OPEN_ROOM,
									tokens.get(6)));
						}
					return;

				case 'T':
					// Token 6 holds colon-separated alternative room names; this code reads it
					// unchecked, so a 'T' leave needs at least seven tokens.
					List<String> rooms = Arrays.asList(tokens.get(6).split(":"));
					if (!rooms.isEmpty()) {
						EventBus.instance.post(
							new Event.ChatroomAlternatives(name, rooms));
					}
					msgid = R.string.chat_left_T;
					break;

				default:
					msgid = R.string.chat_left;
					break;
				}

				// Format arguments are the leaving user, the display name and the actor, in that
				// order.
				addMessageInternal(new ChatMessage(user, "[" + MonoApplication.instance.getString(msgid, user, this.displayName, actor) + "]"));
			}
		}

		EventBus.instance.post(this.users);

		// if a join/leave message may have been added, send notification
		if (force_print)
			EventBus.instance.post(this);
	}

	/**
	 * 'a'/'A' grant/revoke operator status, 'b'/'B' set/clear talk bit 1, 'd'/'D' only log a line.
	 * Any other code adds no line and changes no rights, but the member list is still posted.
	 */
	void roomRights(List<String> tokens)
	{
		UserInfo myUI = getUserInfo();

		char code = tokens.get(0).charAt(0);
		String target = tokens.get(1);
		String granter = tokens.get(2);
		String msg = null;

		switch (code) {
		case 'A':
			msg = MonoApplication.instance.getString(R.string.chat_rights_A, target, granter);
			break;

		case 'B':
			msg = MonoApplication.instance.getString(R.string.chat_rights_B, target, granter);
			break;

		case 'a':
			msg = MonoApplication.instance.getString(R.string.chat_rights_a, target, granter);
			break;

		case 'b':
			msg = MonoApplication.instance.getString(R.string.chat_rights_b, target, granter);
			break;

		case 'd':
			msg = MonoApplication.instance.getString(R.string.chat_rights_d, target, granter);
			break;

		case 'D':
			msg = MonoApplication.instance.getString(R.string.chat_rights_D, target, granter);
			break;

		default:
			break;
		}

		if (msg != null)
			addMessageInternal(new ChatMessage(granter, "[" + msg + "]"));

		// A name-only ChatroomUser finds the entry because users compare equal by case-insensitive
		// name.
		ChatroomUser change = this.users.get(new ChatroomUser(target));
		if (change != null) {
			if (code != 'a' && code != 'A') {
				// talk permission
				if (code == 'b')
					change.rights |= 1;
				else if (code == 'B')
					change.rights &= ~1;
			}
			else {
				// operator status; granted by "-" it is permanent, otherwise temporary
				if (code == 'A')
					change.rights &= ~(4 | 8);
				else if (granter.equals("-"))
					change.rights |= 8;
				else
					change.rights |= 4;

				// When our own operator status changes, "j" plus the room name is sent.
				// currentRights becomes 2 for a grant by "-", 1 for a grant by another user and 0
				// on revoke.
				if (target.toLowerCase().equals(myUI.getLowerLogin())) {
					ChatService.send("j" + this.name);

					this.currentRights = (code == 'a')
							? ("-".equals(granter) ? 2 : 1)
							: 0;
				}
			}
		}

		EventBus.instance.post(this.users);

		// if a log message has been added, send notification
		if (msg != null)
			EventBus.instance.post(this);
	}

	/**
	 * Returns true only when the line was highlighted and the room was marked unread; status lines
	 * and lines after leaving return false.
	 */
	boolean chatroomMessage(List<String> tokens)
	{
		if (!this.stillInRoom)
			return false;

		UserInfo userInfo = getUserInfo();
		char flag = tokens.get(2).charAt(0);
		String author = tokens.get(0);
		String line = tokens.get(3);

		if (flag == '0') {  // status message
			// The status line splits into at most three '#' tokens: command, argument and the rest
			// as free text.
			List<String> m_args = ChatUtils.extract(line, 3, -1);

			String newLine = "";

			if (m_args.get(0).equals("away")) {
				ChatroomUser selected = this.users.get(new ChatroomUser(author));
				if (selected == null)
					return false;

				// change the away flag
				String changed = selected.status.replace("a", "");
				if ("1".equals(m_args.get(1)))
					changed += 'a';
				selected.status = changed;

				EventBus.instance.post(this.users);
			} else if (m_args.get(0).equals("warn")) {
				String warned = m_args.get(1);

				if (warned.toLowerCase().equals(userInfo.getLowerLogin())) {
					int chat_msg = R.string.chat_warn_long;

					if (m_args.size() >= 3)
						newLine = m_args.get(2);

					// Custom text is shown only when it has at least ten characters; shorter text
					// falls back to the standard warning.
					if (newLine.length() >= 10) {
						chat_msg = R.string.chat_warn_custom;
						newLine = MonoApplication.instance.getString(chat_msg, author) +
							" " + newLine;
					} else {
						newLine = MonoApplication.instance.getString(chat_msg, author);
					}
					newLine = "[" + newLine + "]";
					addMessage(new ChatMessage(author, newLine, STATUS_COLOR));
				} else {
					newLine = "[" + MonoApplication.instance.getString(
							R.string.chat_warn_other,
							warned, author) + "]";
					addMessage(new ChatMessage(author, newLine));
				}
			}

			return false;
		}

		// lines of other users matching the mark patterns are highlighted;
		// the room is only marked unread if it is not visible
		int line_color;
		boolean mark_line;

		// Only other users' lines that match the mark patterns are highlighted. The room is marked
		// unread only while its part is invisible.
		if (!userInfo.getLowerLogin().equals(author.toLowerCase())
				&& userInfo.matchesMarkLines(line)) {
			line_color = 0xFFD02020;
			mark_line = ChatService.instance.partInvisible(Part.Type.CHATROOM, this.name);
		} else {
			line_color = Color.BLACK;
			mark_line = false;
		}

		// The status flag is passed as the render tag, and smileys are never drawn as images in
		// rooms.
		addMessage(new ChatMessage(author, ChatUtils.renderChat(author, flag,
					line, false, userInfo), line_color));

		if (mark_line)
			markUnread();

		return mark_line;
	}

	/**
	 * Entries are '#'-separated name:rights:status triples, and rights must parse as decimal. The
	 * list is filled completely before the swap, so readers never see a half-built list.
	 */
	void setUserList(String roomUserList)
	{
		ChatroomUsers newUsers = new ChatroomUsers(this);
		StringTokenizer tok = new StringTokenizer(roomUserList, "#");
		String word;
		List<String> fields;

		while (tok.hasMoreTokens()) {
			word = tok.nextToken();
			fields = ChatUtils.extract(word, 3, -1, ':');

			String userName = fields.get(0);

			/* exclude bot from here as well */
			if ("bot".equals(userName.toLowerCase()))
				continue;

			newUsers.add(new ChatroomUser(userName,
					Integer.parseInt(fields.get(1), 10), fields.get(2)));
		}

		synchronized (this) {
			this.users = newUsers;
		}
		EventBus.instance.post(this.users);
	}

	/**
	 * Holds its owning room so subscribers receiving the list posted on the EventBus know which
	 * room it belongs to.
	 */
	public static class ChatroomUsers extends NaturalSortedList<ChatroomUser>
	{
		public final ChatroomData room;
		ChatroomUsers(ChatroomData room)
		{
			this.room = room;
		}
	}
}
