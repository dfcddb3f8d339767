/*
 * Logs a user in through App, starts the chat service and waits until it is online, then uses
 * ChatPeer connections as dialog partners. The tests check the dialog's header, rows and status
 * line, the lines the partner receives, what closing, blocking and reporting remove, and that a
 * line in a dialog not shown marks it unread and notifies. tearDown closes the peers, stops the
 * chat until the static dialog list is empty, then resets App's state.
 */
package de.jalvivik.monorail;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.jalvivik.TestSupport;
import de.jalvivik.eventbus.EventBus;
import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.monorail.chat.DialogData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stub.SiteServer;

/**
 * Private dialogs on the main screen, with the partner played by a plain client of the chat
 * line protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDialogTest {
	/**
	 * Every peer opened by online(); tearDown closes them all.
	 */
	private final List<ChatPeer> partners = new ArrayList<>();
	/**
	 * Set by start(); stays null in a test that never logs in, which tearDown checks for.
	 */
	private MainActivity main;

	@After
	public void tearDown() throws Exception {
		for (ChatPeer p : partners)
			p.close();
		// The activity stays subscribed and would rerun its pending startDialog in the next test.
		if (main != null)
			EventBus.instance.unregister(main);
		// STOP_CHAT has to be posted before App.reset clears the bus's subscriptions and destroys
		// the service.
		EventBus.instance.post(Event.Simple.STOP_CHAT); // dialogs are kept in a static map
		TestSupport.waitFor("dialogs closed", () -> ChatService.dialogList().isEmpty());
		App.reset();
	}

	@Test
	public void aDialogCarriesLinesBothWaysAndShowsThePartnersState() throws Exception {
		ChatPeer bob = online("bob", "bobpass1");
		// The friend's online flag in the user info changes asynchronously after the peer
		// connects.
		TestSupport.waitFor("bob online", () -> main.getUserInfo().getFriend("bob").online);

		// From the friends list: the friend's menu, "start chat".
		App.prompt(main, "dispatch", "{\"method\":\"GET\",\"url\":\"/mobile/friends\",\"data\":\"\"}");
		TestSupport.waitFor("friends list", () -> main.uiHelper().activePart() instanceof PartFriends);
		PartFriends friends = (PartFriends) main.uiHelper().activePart();
		StickyListHeadersListView list = (StickyListHeadersListView) friends.getView();
		// row ends as the adapter position of the partner's entry; clicking it on the wrapped list
		// opens the friend's popup menu, whose item with id 1 is then triggered.
		int row = 0;
		while (!"bob".equals(((Friend) list.getAdapter().getItem(row)).login))
			row++;
		list.getWrappedList().performItemClick(list.getAdapter().getView(row, null, list), row, row);
		friends.popupMenu.getMenu().performIdentifierAction(1, 0);
		PartDialog dialog = shownDialog("bob");
		// The header is adapter position 0 of chatOutput and is filled only once the user info
		// arrives.
		TestSupport.waitFor("header from userinfo", () -> header(dialog, R.id.line1).equals("bob"));
		assertEquals("Online im Chat", header(dialog, R.id.line3));

		dialog.inputField.setText("Hallo");
		// The lines the partner is expected to get follow the steps in order: typing, the stop,
		// typing again after the resume, then the sent text.
		bob.await("halice#0#0#0#keypress#1");
		// the app left and resumed while typing (MainActivity.onStop, onResume): typing on shows again
		main.uiHelper().onStop();
		bob.await("halice#0#0#0#keypress#0");
		main.uiHelper().onResume();
		dialog.inputField.append(" Bob");
		bob.await("halice#0#0#0#keypress#1");
		dialog.findViewById(R.id.chatSend).performClick();
		bob.await("halice#0#0#a#Hallo Bob");
		TestSupport.waitFor("own line", () -> rows(dialog).contains("alice: Hallo Bob"));

		bob.send("halice#0#0#keypress#1");
		TestSupport.waitFor("typing", () -> status(dialog).equals("bob schreibt…"));
		// The text goes out as its UTF-8 bytes read as ISO-8859-1, so ü travels as the two
		// characters for C3 BC; the row is still expected to show the text decoded back.
		bob.send("halice#1#a#" + new String("Grüß dich".getBytes(UTF_8), ISO_8859_1));
		TestSupport.waitFor("bob's line", () -> rows(dialog).contains("bob: Grüß dich"));
		// A line from the partner clears the typing status; status() reports a hidden status view
		// as empty.
		assertEquals("", status(dialog));

		bob.send("W1#a#Bin essen");
		TestSupport.waitFor("away", () -> status(dialog).equals("bob ist abwesend: Bin essen"));
		bob.close();
		TestSupport.waitFor("offline", () -> status(dialog).equals("bob ist offline"));
	}

	@Test
	public void closingBlockingOrReportingRemovesTheDialogsTab() throws Exception {
		start();
		SiteServer server = App.server();
		// Each case holds the partner, the menu title to tap, and the line the server's chat must
		// then receive from the logged-in user.
		String[][] cases = {{"carla", "Dialog schließen", "u#b#carla"},
				{"Emil_K", "Benutzer blockieren", "u#c#Emil_K"}, {"dieter", "Benutzer melden", "u#c#dieter"}};
		for (String[] c : cases) {
			openLink(c[0]);
			assertTrue(menuLinks().contains(c[0]));
			tapMenuItem(c[1]);
			TestSupport.waitFor(c[2], () -> server.chat.received.contains("alice: " + c[2]));
			// After each action the dialog is gone from the active part, the side menu, the
			// history titles and the service's dialog list.
			assertFalse(main.uiHelper().activePart() instanceof PartDialog);
			assertFalse(menuLinks().contains(c[0]));
			assertFalse(main.historyManager().historyTitles().contains("Dialog mit " + c[0]));
			assertTrue(ChatService.dialogList().isEmpty());
		}
		// Locked on the server while its account data is read and cleared; a blocked name with
		// capitals is expected in lower case.
		synchronized (server) {
			assertEquals("[dieter, emil_k]", server.account("alice").blocked.toString());
			server.account("alice").blocked.clear();
		}
		// Reporting is expected to make the app render a page that mentions a report to support.
		assertTrue(App.awaitScript("AppInterface.renderPage(").contains("Meldung an den Support"));
	}

	@Test
	public void aLineInADialogNotShownMarksItUnreadAndNotifies() throws Exception {
		ChatPeer bob = online("bob", "bobpass1");
		openLink("bob");
		// A second dialog opened after the partner's leaves the partner's dialog open but not
		// shown.
		openLink("carla");
		DialogData bobs = ChatService.dialogDataForUser("bob");

		bob.send("halice#1#a#Bist du noch da? Ich habe eine lange Frage an dich");
		TestSupport.waitFor("unread", bobs::isUnread);
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The expected ticker is the sender, a colon and the text cut after its first 30
		// characters, ending in an ellipsis.
		String ticker = "bob: Bist du noch da? Ich habe eine\u2026";
		TestSupport.waitFor("notification", () -> {
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (n.tickerText != null && n.tickerText.toString().equals(ticker))
					return true;
			return false;
		});

		ViewGroup links = main.findViewById(R.id.sm_chat_list);
		// menuLinks lists the side menu's children in order, so its index is the child to click;
		// showing the dialog marks it read.
		links.getChildAt(menuLinks().indexOf("bob")).performClick();
		TestSupport.waitFor("read when shown", () -> !bobs.isUnread());
	}

	/** Taps an item of the action bar's menu or of its "Aktionen" submenu. */
	private void tapMenuItem(String title) {
		RoboMenu menu = new RoboMenu(main) {
			@Override
			public SubMenu addSubMenu(int titleRes) {
				// RoboMenu's own submenus lack the item the action bar shows for them.
				RoboMenuItem item = (RoboMenuItem) add(titleRes);
				item.setSubMenu(new RoboSubMenu(main) {
					@Override
					public MenuItem getItem() {
						return item;
					}
				});
				return item.getSubMenu();
			}
		};
		// main fills the custom menu as the action bar would, before any item can be found by
		// title.
		main.onPrepareOptionsMenu(menu);
		RoboMenuItem item = menu.findMenuItem(title);
		(item != null ? item : ((RoboMenu) menu.findMenuItem("Aktionen").getSubMenu()).findMenuItem(title)).click();
	}

	/** Logs alice in from the login screen, with the chat online. */
	private void start() {
		main = App.login("alice", "alice123");
		ChatService chat = App.startChatService();
		// The service connects asynchronously, so its state is polled until it is online.
		TestSupport.waitFor("chat online", () -> chat.getState() == ChatService.State.ONLINE);
	}

	/** Logs alice in and brings the partner online. */
	private ChatPeer online(String partner, String password) throws Exception {
		start();
		ChatPeer p = new ChatPeer(partner, password);
		partners.add(p);
		return p;
	}

	/** A link in the page, /chat/open?name=<hex>;type=dia, opens the dialog. */
	private PartDialog openLink(String partner) {
		String query = "name=" + Utils.toHex(partner) + ";type=dia";
		App.prompt(main, "dispatch", "{\"method\":\"GET\",\"url\":\"/chat/open\",\"data\":\"" + query + "\"}");
		return shownDialog(partner);
	}

	private PartDialog shownDialog(String partner) {
		// Opening takes asynchronous steps, so this waits until the active part is a dialog with
		// this partner.
		TestSupport.waitFor("dialog with " + partner, () -> main.uiHelper().activePart() instanceof PartDialog
				&& ((PartDialog) main.uiHelper().activePart()).userName().equals(partner));
		return (PartDialog) main.uiHelper().activePart();
	}

	/** The chat links in the side menu. */
	private List<String> menuLinks() {
		ViewGroup links = main.findViewById(R.id.sm_chat_list);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < links.getChildCount(); i++)
			l.add(((TextView) links.getChildAt(i)).getText().toString());
		return l;
	}

	private static String header(PartDialog dialog, int id) {
		// Position 0 of the adapter is the header, which is why rows() starts at 1.
		View header = dialog.chatOutput.getAdapter().getView(0, null, dialog.chatOutput);
		return ((TextView) header.findViewById(id)).getText().toString();
	}

	private static List<String> rows(PartDialog dialog) {
		ListView out = dialog.chatOutput;
		List<String> l = new ArrayList<>();
		for (int i = 1; i < out.getAdapter().getCount(); i++)
			l.add(((TextView) out.getAdapter().getView(i, null, out)).getText().toString());
		return l;
	}

	private static String status(PartDialog dialog) {
		return dialog.statusView.getVisibility() == View.VISIBLE ? dialog.statusView.getText().toString() : "";
	}
}
