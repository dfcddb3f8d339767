package de.jalvivik.monorail.chat;

import static org.junit.Assert.assertEquals;

import de.jalvivik.monorail.MonoApplication;
import de.jalvivik.monorail.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the room jobs rest on: the fields of a protocol line and the room rights. */
@RunWith(RobolectricTestRunner.class)
public class ChatProtocolTest {
	/** Sets the logged-in user as LoginActivity does (package-private there). */
	private static void setUserInfo(UserInfo ui) throws ReflectiveOperationException {
		// StartTest calls setUserInfo directly from the same package; this test lives in the chat
		// package, so it needs reflection.
		java.lang.reflect.Method set = MonoApplication.class.getDeclaredMethod("setUserInfo", UserInfo.class);
		set.setAccessible(true);
		set.invoke(MonoApplication.instance, ui);
	}

	@After
	public void tearDown() throws ReflectiveOperationException {
		// Clearing the user after each test means the next test starts with nobody logged in.
		setUserInfo(null);
	}

	@Test
	public void extractCutsTheFieldsOfALine() {
		// room line: the text keeps its '#' and is decoded from UTF-8 bytes
		assertEquals(List.of("dieter", "x", "a", "Grüße #1"), ChatUtils.extract("dieter#x#a#Gr\u00c3\u00bc\u00c3\u009fe #1", 4, 3));
		// join line: an empty field in the middle keeps the places of those after it
		assertEquals(List.of("a", "bob", "", "25", "m"), ChatUtils.extract("a#bob##25#m", 7, -1));
		// user list entry: name, rights, status
		assertEquals(List.of("bob", "25", "ma"), ChatUtils.extract("bob:25:ma", 3, -1, ':'));
		// an empty status at the end is a field too
		assertEquals(List.of("carla", "1", ""), ChatUtils.extract("carla:1:", 3, -1, ':'));
	}

	private static List<String> rights(ChatroomData room) {
		List<String> l = new ArrayList<>();
		for (ChatroomUser u : room.users())
			l.add(u.name + ":" + u.rights + (u.isMuted() ? " muted" : "") + (u.isTempOp() ? " tempop" : u.isOp() ? " op" : ""));
		return l;
	}

	@Test
	public void rightsChangesSetAndClearTheirBits() throws ReflectiveOperationException {
		setUserInfo(new UserInfo("bob", "bobpass1", "s", "x", 7000, 1002, false));
		ChatroomData room = new ChatroomData("Berlin");
		// the own join: bit 16 makes the user a moderator of the room
		room.joinLeave(List.of("a", "bob", "-", "25", "m"));
		assertEquals(2, room.currentRights);
		room.setUserList("bob:1:m#dieter:1:m");
		// The fields are the change, the target and the one making it. The message checked at the
		// end reads "bob hat dieter stummgeschaltet".
		room.roomRights(List.of("B", "dieter", "bob"));
		assertEquals(List.of("bob:1", "dieter:0 muted"), rights(room));
		room.roomRights(List.of("b", "dieter", "bob"));
		room.roomRights(List.of("a", "dieter", "bob"));
		// "a" with an actor sets bit 4 (temporary op): 1 | 4 = 5.
		assertEquals(List.of("bob:1", "dieter:5 tempop"), rights(room));
		room.roomRights(List.of("A", "dieter", "bob"));
		room.roomRights(List.of("a", "dieter", "-"));
		// "a" with "-" as actor sets bit 8 (op): after "A" the rights are back to 1, and 1 | 8 =
		// 9.
		assertEquals(List.of("bob:1", "dieter:9 op"), rights(room));

		// the own op status decides which commands the user menu offers
		room.roomRights(List.of("a", "bob", "dieter"));
		assertEquals(1, room.currentRights);
		room.roomRights(List.of("a", "bob", "-"));
		assertEquals(2, room.currentRights);
		room.roomRights(List.of("A", "bob", "-"));
		assertEquals(0, room.currentRights);
		assertEquals("[bob hat dieter stummgeschaltet]", room.messages.get(1).message.toString());
	}
}
