/*
 * Checks that ChatroomData.ChatroomUsers lists users in name order whatever order they arrive in.
 * Adding a name already present in another case replaces the old entry. get and remove find a user
 * by name without regard to case.
 */
package de.jalvivik.monorail.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChatroomUsersTest {
	private static List<String> names(ChatroomData.ChatroomUsers users) {
		List<String> l = new ArrayList<>();
		for (ChatroomUser u : users) {
			l.add(u.name);
		}
		return l;
	}

	@Test
	public void keepsOrderWhenUsersJoinRejoinAndLeave() {
		ChatroomData.ChatroomUsers users = new ChatroomData.ChatroomUsers(null);
		users.add(new ChatroomUser("zora", 1, "f"));
		users.add(new ChatroomUser("Anna", 1, "f"));
		users.add(new ChatroomUser("max", 1, "m"));
		assertEquals(List.of("Anna", "max", "zora"), names(users));

		ChatroomUser again = new ChatroomUser("MAX", 9, "ma");
		users.add(again);
		assertEquals(3, users.size());
		// The lookup key is a fresh ChatroomUser holding only a name, so matching goes by name
		// alone.
		assertSame(again, users.get(new ChatroomUser("max")));

		users.remove(new ChatroomUser("anna"));
		assertEquals(List.of("MAX", "zora"), names(users));
		assertEquals(null, users.get(new ChatroomUser("anna")));
	}
}
