/*
 * Drives the chat UI of a logged-in MainActivity under Robolectric against the SiteServer from
 * App.server(), with ChatPeer instances as the other users. Each test brings the ChatService
 * ONLINE and opens the room list or a room through the main dispatcher. It then acts through
 * menus, list taps and the input field, and checks what the peer receives, what the UI shows and
 * what the server's room state holds. Peers made through peer() are closed after each test, before
 * App is reset.
 */
package de.jalvivik.monorail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.android.internal.view.menu.MenuItemImpl;

import de.jalvivik.TestSupport;
import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.monorail.chat.ChatroomUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ChatServer;
import stub.SiteServer;

/**
 * The chat from the main screen: connection menu, room list and a room, against the stand-in
 * with a second user played by a plain TLS client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
	/**
	 * Every peer made by peer() is kept here so that tearDown can close its socket.
	 */
	private final List<ChatPeer> peers = new ArrayList<>();

	@Before
	public void setUp() {
		// Each test starts from fresh server rooms, sessions and connections.
		App.server().reset();
	}

	@After
	public void tearDown() throws IOException {
		for (ChatPeer p : peers)
			p.close();
		// Runs after the peer sockets are closed, so no peer is still connected while App is
		// reset.
		App.reset();
	}

	private ChatPeer peer(String login, String pw) throws Exception {
		ChatPeer p = new ChatPeer(login, pw);
		peers.add(p);
		return p;
	}

	private static ChatService online(MainActivity main) {
		// Returns the service instance started here. A test can compare it with the one returned
		// after reconnecting to see that a new service came up.
		ChatService chat = App.startChatService();
		TestSupport.waitFor("chat online", () -> chat.getState() == ChatService.State.ONLINE);
		return chat;
	}

	/** The options menu as the system prepares it for the current part. */
	private static MenuItem menuItem(MainActivity main, int title) {
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		// The menu is prepared by hand, as the system does before showing it, so the visibility
		// and checked state of items match the active Part.
		main.onPrepareOptionsMenu(menu);
		// find searches depth first, including submenus, and returns the first item whose title
		// text equals the string.
		MenuItem item = find(menu, main.getString(title));
		assertTrue("menu item " + main.getString(title), item != null);
		return item;
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
				return item;
			MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (sub != null)
				return sub;
		}
		return null;
	}

	private static void click(MainActivity main, int title) {
		MenuItem item = menuItem(main, title);
		((MenuItemImpl) item).invoke();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(View root, Class<T> type, Predicate<T> ok) {
		// Pre-order search: the root is tested first, then each child subtree in order. The first
		// view of the type that the predicate accepts is returned, or null if none is.
		if (type.isInstance(root) && ok.test((T) root))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = view(((ViewGroup) root).getChildAt(i), type, ok);
				if (v != null)
					return v;
			}
		return null;
	}

	private static <T extends Part> T active(MainActivity main, Class<T> type) {
		// The dispatcher may switch Parts later than the call returns, so the active Part is
		// awaited before it is cast.
		TestSupport.waitFor(type.getSimpleName() + " shown", () -> type.isInstance(main.uiHelper().activePart()));
		return type.cast(main.uiHelper().activePart());
	}

	@Test
	public void connectsDisconnectsGoesAwayAndComesBackFromTheChatMenu() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		ChatService chat = online(main);
		// Once the service is online, its foreground notification reads as connected.
		Notification ongoing = shadowOf(chat).getLastForegroundNotification();
		assertEquals(main.getString(R.string.notification_connected), ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ChatPeer dieter = peer("dieter", "dieter99");
		// The chat Part must be active for the chat menu items used below to be offered.
		main.mainDispatcher().dispatch("/chat/");
		active(main, PartChat.class);

		click(main, R.string.menuitem_away);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The away dialog's text field is found by searching the dialog's view tree for the first
		// EditText.
		EditText text = view(dialog.getWindow().getDecorView(), EditText.class, v -> true);
		text.setText("beim Essen");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The peer sees the away line with the text typed into the dialog.
		assertEquals("=i#bob#beim Essen", dieter.await("=i#bob"));
		TestSupport.waitFor("away", () -> chat.getState() == ChatService.State.AWAY);
		assertTrue(menuItem(main, R.string.menuitem_away).isChecked());
		// A second tap on the checked away item returns to ONLINE, and the peer gets a line
		// starting with "=j#" plus the login.
		click(main, R.string.menuitem_away);
		dieter.await("=j#bob");
		assertEquals(ChatService.State.ONLINE, chat.getState());

		click(main, R.string.menuitem_disconnect);
		// Disconnecting shows a toast and makes the service stop itself.
		assertEquals(main.getString(R.string.chat_disconnected), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(chat).isStoppedBySelf());
		chat.onDestroy(); // as the system does after stopSelf
		dieter.await("xbob");
		// The foreground state counts as stopped only after onDestroy has run.
		assertTrue(shadowOf(chat).isForegroundStopped());

		click(main, R.string.menuitem_connect);
		ChatService again = online(main);
		// The toast is awaited rather than read once, because it appears only after the new
		// connection is made.
		TestSupport.waitFor("connected toast", () -> main.getString(R.string.chat_connected).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(App.server().online(App.server().account("bob")));
		// Connecting again yields a new service instance, not the stopped one.
		assertFalse(again == chat);
	}

	@Test
	public void theSessionTakenByAnotherClientStopsTheChat() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		ChatService chat = online(main);
		// A peer logging in with the same account takes over the session. The app's service then
		// stops itself, goes OFFLINE and shows the replaced-connection toast.
		peer("bob", "bobpass1");
		TestSupport.waitFor("chat stopped", () -> shadowOf(chat).isStoppedBySelf());
		assertEquals(ChatService.State.OFFLINE, chat.getState());
		assertEquals(main.getString(R.string.chat_connection_replaced), ShadowToast.getTextOfLatestToast());
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theRoomListShowsRoomsWithTheirUsersFiltersAndJoinsOnATap() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		ChatService chat = online(main);
		// The peer joins the lobby so that the room list shows one user there.
		peer("carla", "carla123").send("cLobby");
		TestSupport.waitFor("carla in the lobby", () -> App.server().rooms.get("lobby").members.size() == 1);
		main.mainDispatcher().dispatch("/chat/");
		PartChat list = active(main, PartChat.class);
		// The adapter stays null until the room list has loaded.
		TestSupport.waitFor("room list", () -> list.adapter != null);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.adapter.getCount(); i++) {
			// Each row is combined with its sticky header text as "header: name count". For
			// example, "Allgemein: Lobby – Treffpunkt 1" holds the peer in the lobby, and rooms
			// without users end in an empty count.
			View row = list.adapter.getView(i, null, list.listView);
			rows.add(rowText(list.adapter.getHeaderView(i, null, list.listView), R.id.listHeader) + ": "
					+ rowText(row, R.id.roomName) + " " + rowText(row, R.id.userNumber));
		}
		assertEquals(List.of("Allgemein: Lobby – Treffpunkt 1", "Allgemein: Plauderecke ", "Regional: Berlin & Brandenburg ",
				"Regional: Hamburg ", "Themen: Musik & Konzerte ", "Themen: Schneeballschlacht "), rows);

		((SearchView) menuItem(main, R.string.menuitem_search).getActionView()).setQuery("berl", false);
		TestSupport.waitFor("filtered", () -> list.adapter.getCount() == 1);
		list.listView.getWrappedList().performItemClick(null, 0, 0);
		active(main, PartChatroom.class);
		TestSupport.waitFor("bob in Berlin", () -> App.server().rooms.get("berlin").members.size() == 1);

		// without VIP a second room leads to the VIP page
		main.mainDispatcher().dispatch("/chat/");
		PartChat again = active(main, PartChat.class);
		TestSupport.waitFor("room list", () -> again.adapter != null);
		// Position 3 lies in a different room, and joining a second room without VIP is refused.
		again.listView.getWrappedList().performItemClick(null, 3, 3);
		TestSupport.waitFor("VIP page", () -> main.getCurrentUrl().startsWith("/vip/index"));
		// The refused join leaves the service with the one room joined above.
		assertEquals(1, chat.numberOfChatrooms());
	}

	/** Opens a room as a page link does, and waits until its user list has n users. */
	private static PartChatroom openRoom(MainActivity main, String name, int n) {
		// The room name goes into the address hex-encoded by Utils.toHex. The user count n
		// includes the own user.
		main.mainDispatcher().dispatch("/chat/open?name=" + Utils.toHex(name));
		PartChatroom room = active(main, PartChatroom.class);
		TestSupport.waitFor(n + " users", () -> userList(room).getAdapter().getCount() == n);
		return room;
	}

	private static ListView userList(PartChatroom room) {
		// The user list is the ListView whose adapter is a UserlistAdapter, which tells it apart
		// from the room's line output.
		return view(room.getView(), ListView.class, v -> v.getAdapter() instanceof PartChatroom.UserlistAdapter);
	}

	private static List<String> users(PartChatroom room) {
		List<String> l = new ArrayList<>();
		ListView list = userList(room);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ChatroomUser u = (ChatroomUser) list.getAdapter().getItem(i);
			// Each user is written as name:rights:status, for example "bob:25:m".
			l.add(u.name + ":" + u.rights + ":" + u.status);
		}
		return l;
	}

	private static List<String> lines(PartChatroom room) {
		List<String> l = new ArrayList<>();
		// Index 0 is skipped, so the texts start at the adapter's second row.
		for (int i = 1; i < room.adapter.getCount(); i++)
			l.add(((TextView) room.adapter.getView(i, null, room.chatOutput)).getText().toString());
		return l;
	}

	private static void awaitLine(PartChatroom room, String line) {
		TestSupport.waitFor("line " + line, () -> lines(room).contains(line));
	}

	@Test
	public void aJoinedRoomShowsUsersAndLinesAndTheOwnLineOnce() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		online(main);
		TestSupport.waitFor("friends loaded", () -> main.getUserInfo().hasFriend("dieter"));
		PartChatroom room = openRoom(main, "Berlin", 1);
		ChatPeer dieter = peer("dieter", "dieter99");
		dieter.send("cBerlin");
		awaitLine(room, "[dieter hat den Raum betreten]");
		// The room owner lists first with rights 25, the joined peer with rights 1.
		assertEquals(List.of("bob:25:m", "dieter:1:m"), users(room));

		dieter.send("gBerlin#a#Hallo Bob");
		awaitLine(room, "dieter: Hallo Bob");
		// The two lines take the two send paths: the send button for the first, the keyboard's
		// send action for the second.
		room.inputField.setText("Servus");
		room.getView().findViewById(R.id.chatSend).performClick();
		room.inputField.setText("Wie geht's?");
		room.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// await takes the first line with this prefix, so only the second sent line is matched
		// here.
		dieter.await("gBerlin#bob#x#a#Wie geht's?");
		dieter.send("dBerlin");
		awaitLine(room, "[dieter hat Berlin & Brandenburg verlassen]");
		List<String> shown = lines(room);
		// Each own line appears once among the shown lines, between the peer's lines in arrival
		// order.
		assertEquals(List.of("[bob hat den Raum betreten]", "[dieter hat den Raum betreten]", "dieter: Hallo Bob",
				"bob: Servus", "bob: Wie geht's?", "[dieter hat Berlin & Brandenburg verlassen]"), shown);
		assertEquals(List.of("bob:25:m"), users(room));
	}

	/** Picks a command from the user menu of the room's user list. */
	private static void command(MainActivity main, PartChatroom room, String user, int title) {
		ListView list = userList(room);
		// Matching on name plus ":" keeps a name from matching a longer one that starts with it.
		// get throws if the user is not listed.
		int pos = users(room).indexOf(users(room).stream().filter(u -> u.startsWith(user + ":")).findFirst().get());
		// Tapping the user's row opens the room's popup menu, which is read below.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Menu menu = room.popupMenu.getMenu();
		MenuItem item = find(menu, main.getString(title));
		assertTrue(main.getString(title) + " offered", item != null);
		// Runs the item as if it were chosen from the popup.
		menu.performIdentifierAction(item.getItemId(), 0);
	}

	@Test
	public void aModeratorsCommandsAreCarriedOut() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		online(main);
		PartChatroom room = openRoom(main, "Berlin", 1);
		ChatPeer dieter = peer("dieter", "dieter99");
		dieter.send("cBerlin");
		TestSupport.waitFor("dieter listed", () -> users(room).contains("dieter:1:m"));

		// Each command is checked through its effect: the line the peer receives, the event line
		// shown, or the rights value in the user list. Mute sets rights to 0, demute and deop back
		// to 1, op to 5.
		command(main, room, "dieter", R.string.chat_command_warn);
		dieter.await("gBerlin#bob#x#0#warn#dieter");
		awaitLine(room, "[dieter wurde von bob verwarnt]");
		command(main, room, "dieter", R.string.chat_command_mute);
		TestSupport.waitFor("muted", () -> users(room).contains("dieter:0:m"));
		command(main, room, "dieter", R.string.chat_command_demute);
		TestSupport.waitFor("demuted", () -> users(room).contains("dieter:1:m"));
		command(main, room, "dieter", R.string.chat_command_op);
		TestSupport.waitFor("op", () -> users(room).contains("dieter:5:m"));
		command(main, room, "dieter", R.string.chat_command_deop);
		TestSupport.waitFor("deop", () -> users(room).contains("dieter:1:m"));
		awaitLine(room, "[bob hat dieter die Operatorrechte entzogen]");
		command(main, room, "dieter", R.string.chat_command_kick);
		dieter.await("+Berlin#C#dieter#bob");
		TestSupport.waitFor("kicked", () -> users(room).equals(List.of("bob:25:m")));
		// After the kick the peer may join again. After kickban the server lists it as banned in
		// the room.
		dieter.send("cBerlin");
		TestSupport.waitFor("dieter back", () -> users(room).contains("dieter:1:m"));
		command(main, room, "dieter", R.string.chat_command_kickban);
		dieter.await("+Berlin#D#dieter#bob");
		TestSupport.waitFor("banned", () -> App.server().rooms.get("berlin").banned.contains("dieter"));
		TestSupport.waitFor("banned one gone", () -> users(room).equals(List.of("bob:25:m")));
	}

	@Test
	public void leavingTheRoomRemovesItsTab() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		ChatService chat = online(main);
		ChatPeer dieter = peer("dieter", "dieter99");
		main.mainDispatcher().dispatch("/chat/");
		active(main, PartChat.class);
		openRoom(main, "Berlin", 1);
		// The room's tab is found through its content description, which contains the room name.
		String link = main.getString(R.string.description_chatroom, "Berlin");
		View root = main.getWindow().getDecorView();
		assertTrue(view(root, TextView.class, v -> link.equals(v.getContentDescription())) != null);

		dieter.send("cBerlin");
		// The peer's join is awaited so that it is in the room to see the own user leave.
		dieter.await("jBerlin");

		click(main, R.string.menuitem_close_chatroom);
		active(main, PartChat.class);
		// The leave reaches the peer as a line starting with "+Berlin#A#" and the own login.
		dieter.await("+Berlin#A#bob#-#");
		assertNull(chat.chatroomDataForRoom("Berlin"));
		assertNull(view(root, TextView.class, v -> link.equals(v.getContentDescription())));
		// After the room closes, the current history entry is no longer a tab entry.
		assertFalse(main.historyManager().current() instanceof HistoryManager.TabEntry);
	}

	@Test
	public void aDroppedConnectionReconnectsAndRejoinsTheRoom() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		ChatService chat = online(main);
		openRoom(main, "Berlin", 1);
		SiteServer server = App.server();
		// The server-side connection of the logged-in account is closed to make the client see a
		// drop.
		ChatServer.Conn first = server.chat.connsOf(server.account("bob")).get(0);
		first.close();
		TestSupport.waitFor("reconnected", () -> {
			List<ChatServer.Conn> conns = server.chat.connsOf(server.account("bob"));
			// A new first connection that differs from the closed one and is again a member of the
			// berlin room shows both the reconnect and the rejoin.
			return !conns.isEmpty() && conns.get(0) != first && server.rooms.get("berlin").members.containsKey(conns.get(0));
		});
		assertEquals("EOF", server.chat.connsOf(server.account("bob")).get(0).reason);
		TestSupport.waitFor("online", () -> chat.getState() == ChatService.State.ONLINE);
		// Once reconnected, the room Part is active again and lists only the own user.
		TestSupport.waitFor("listed again", () -> main.uiHelper().activePart() instanceof PartChatroom
				&& users((PartChatroom) main.uiHelper().activePart()).equals(List.of("bob:25:m")));
		assertEquals("berlin", main.uiHelper().activePart().internalName());
	}
}
