/*
 * Checks the native Parts that MainActivity's dispatcher shows for some addresses: the news
 * stream, the friends list and the mail editor, all fed by the SiteServer. Each test logs in,
 * opens a Part with open, then reads list rows, popup menus and toolbar actions. Taps that lead to
 * pages are checked through the renderPage script they produce. goOnline puts another account
 * online with an away text through a ChatPeer before the friends list loads, and tearDown closes
 * that peer.
 */
package de.jalvivik.monorail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.widget.SearchView;

import de.jalvivik.TestSupport;
import de.jalvivik.json.JSONValue;
import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.widget.GifAnimationDrawable;
import de.jalvivik.widget.MyImageSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import stub.SiteServer;

/**
 * The native screens MainDispatcher opens instead of pages: the news stream (/home), the friends
 * list (/mobile/friends) and writing a mail (/mail/create), against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePartsTest {
	/**
	 * Set only by tests that need an online friend, so it may be null in tearDown.
	 */
	private ChatPeer chatClient;

	@After
	public void tearDown() throws Exception {
		if (chatClient != null) {
			chatClient.close();
		}
		App.reset();
	}

	@Test
	public void theStreamShowsTheAccountsItemsAnimatesGifsAndATapDispatchesItsLink() {
		MainActivity main = App.login("alice", "alice123");
		PartHome home = open(main, "/home", PartHome.class);
		// rows counts only the views laid out in the list, so the wait is for at least three
		// visible rows.
		TestSupport.waitFor("the stream's rows", () -> home.listView != null && rows(home.listView.getWrappedList()).size() >= 3);
		List<View> rows = rows(home.listView.getWrappedList());

		TextView welcome = rows.get(0).findViewById(R.id.myTextView);
		assertTrue(welcome.getText().toString(), welcome.getText().toString().contains("Hallo alice, schön dass du da bist!"));
		assertEquals("Chat", ((TextView) rows.get(0).findViewById(R.id.actionButton)).getText().toString());
		// the smiley in the welcome text is a GIF of two frames: it animates
		MyImageSpan smiley = ((Spanned) welcome.getText()).getSpans(0, welcome.length(), MyImageSpan.class)[0];
		assertTrue(smiley.getUrl(), smiley.getUrl().endsWith("/static/smilies/wave.gif"));
		// The GIF loads after the row is shown, so the drawable is awaited until it is a running
		// animation.
		TestSupport.waitFor("the GIF animating", () -> smiley.getDrawable() instanceof GifAnimationDrawable
				&& ((GifAnimationDrawable) smiley.getDrawable()).isRunning());
		// another span given the loaded GIF animates it too
		MyImageSpan again = new MyImageSpan(smiley.getUrl(), 20, 20);
		// getDrawable hands the already loaded GIF to the new span, and that drawable runs too.
		again.setDrawable(home.getDrawable(again));
		assertTrue(((GifAnimationDrawable) again.getDrawable()).isRunning());

		View blog = row(home, "bob hat einen Blogeintrag geschrieben: Sommer in Berlin");
		// A blog item has no action button.
		assertEquals(View.GONE, blog.findViewById(R.id.actionButton).getVisibility());

		App.takeScripts();
		ListView list = home.listView.getWrappedList();
		// Tapping the row dispatches the item's link, which renders the author's profile page.
		list.performItemClick(blog, list.getPositionForView(blog), 0);
		assertTrue(App.awaitScript("AppInterface.renderPage(").contains(JSONValue.quote("/hp/bob/")));
	}

	@Test
	public void aStreamRefreshThatFailsShowsTheErrorAndTheNextOneTheStreamAgain() {
		MainActivity main = App.login("alice", "alice123");
		PartHome home = open(main, "/home", PartHome.class);
		TestSupport.waitFor("the stream", () -> home.listView != null && home.adapter.getCount() > 0);
		// With the server stopped, the refresh fails and the info view shows the list load error
		// instead of the stream.
		App.server().stop();
		main.uiHelper().onRefresh();
		TestSupport.waitFor("the load error", () -> home.infoView.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.error_list_load), home.infoView.getText().toString());

		// the site is back: the refresh logs in anew and shows the stream
		App.server();
		main.uiHelper().onRefresh();
		// The next refresh hides the info view and shows the list again.
		TestSupport.waitFor("the stream again", () -> home.infoView.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, home.listView.getVisibility());
	}

	@Test
	public void streamTextKeepsBoldItalicsAndATappableLink() {
		MainActivity main = App.login("alice", "alice123");
		Spanned text = HtmlParser.parse("<b>bob</b> schreibt: <i>Sommer</i> <a href=\"/hp/bob/\">Profil</a>", main, 1f).parse();
		List<String> styles = new ArrayList<>();
		// For example, the bold span covers "bob" and the italic span covers "Sommer", giving
		// "1:bob" and "2:Sommer" from Typeface's constants.
		for (StyleSpan style : text.getSpans(0, text.length(), StyleSpan.class))
			styles.add(style.getStyle() + ":" + covered(text, style));
		assertEquals(Arrays.asList(Typeface.BOLD + ":bob", Typeface.ITALIC + ":Sommer"), styles);
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		assertEquals("Profil", covered(text, links[0]));
		App.takeScripts();
		// Clicking the link span dispatches its address, which renders as the profile page.
		links[0].onClick(null);
		assertTrue(App.awaitScript("AppInterface.renderPage(").contains(JSONValue.quote("/hp/bob/")));
	}

	private static String covered(Spanned text, Object span) {
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	@Test
	public void theFriendsListGroupsByOnlineStateAndTheFilterFindsOne() throws Exception {
		// The friend goes online with an away text before login, so the list loads with that
		// friend online.
		chatClient = goOnline("alice", "alice123", "Kaffeepause");
		MainActivity main = App.login("bob", "bobpass1");
		PartFriends friends = open(main, "/mobile/friends", PartFriends.class);
		ListView list = ((StickyListHeadersListView) friends.getView()).getWrappedList();
		TestSupport.waitFor("two friends", () -> rows(list).size() == 2);
		List<View> rows = rows(list);
		assertEquals("alice", name(rows.get(0)));
		assertEquals("Jetzt online", header(rows.get(0)));
		// The away text leads the friend's extra info, followed by the account's other details.
		assertEquals("Abwesend: Kaffeepause\nGeburtstag: 12.04.1995\nalice@example.org\n",
				((TextView) rows.get(0).findViewById(R.id.userAdditional)).getText().toString());
		assertEquals("dieter", name(rows.get(1)));
		assertEquals("Alle anderen", header(rows.get(1)));

		// The search view is the toolbar menu's first item. toolbar waits until that menu is
		// filled.
		SearchView search = (SearchView) toolbar(main).getMenu().getItem(0).getActionView();
		search.setQuery("die", false);
		TestSupport.waitFor("the filtered list", () -> rows(list).size() == 1);
		assertEquals("dieter", name(rows(list).get(0)));

		// carla becomes a friend and the list is loaded again: filtering finds her
		SiteServer server = App.server();
		synchronized (server) {
			server.account("bob").friends.add("carla");
			server.account("carla").friends.add("bob");
		}
		// setup reloads the user info, and the friends list reloads with it, now with three
		// friends.
		main.getUserInfo().setup();
		TestSupport.waitFor("three friends", () -> list.getAdapter().getCount() == 3);
		search.setQuery("carla", false);
		TestSupport.waitFor("carla", () -> rows(list).size() == 1 && "carla".equals(name(rows(list).get(0))));
		search.setQuery("die", false);
		TestSupport.waitFor("dieter", () -> rows(list).size() == 1 && "dieter".equals(name(rows(list).get(0))));
		synchronized (server) { // the other tests know the site's own friendships
			server.account("bob").friends.remove("carla");
			server.account("carla").friends.remove("bob");
		}

		// dieter is offline: no chat in his menu; "write a mail" opens the editor for him
		list.performItemClick(rows(list).get(0), 0, 0);
		Menu menu = friends.popupMenu.getMenu();
		// The offline friend's menu has four items, and item id 3 opens the mail editor addressed
		// to him.
		assertEquals(4, menu.size());
		assertEquals("Profil", menu.getItem(0).getTitle().toString());
		menu.performIdentifierAction(3, 0);
		PartMailWrite write = active(main, PartMailWrite.class);
		assertEquals("dieter", ((TextView) write.findViewById(R.id.recipients)).getText().toString());
	}

	@Test
	public void anOnlineFriendsMenuStartsAChat() throws Exception {
		chatClient = goOnline("alice", "alice123", "Kaffeepause");
		MainActivity main = App.login("bob", "bobpass1");
		ChatService chat = App.startChatService();
		TestSupport.waitFor("chat online", () -> chat.getState() == ChatService.State.ONLINE);
		PartFriends friends = open(main, "/mobile/friends", PartFriends.class);
		ListView list = ((StickyListHeadersListView) friends.getView()).getWrappedList();
		TestSupport.waitFor("two friends", () -> rows(list).size() == 2);
		list.performItemClick(rows(list).get(0), 0, 0);
		Menu menu = friends.popupMenu.getMenu();
		assertEquals("Dialog starten", menu.getItem(0).getTitle().toString());
		// Item id 1 is the dialog entry offered only for an online friend. It opens a dialog Part
		// named after the friend and sends a check to the server.
		menu.performIdentifierAction(1, 0);
		assertEquals("alice", active(main, PartDialog.class).internalName());
		SiteServer server = App.server();
		TestSupport.waitFor("the dialog check at the server", () -> {
			synchronized (server) {
				return server.chat.received.contains("bob: halice#0#0#check");
			}
		});
	}

	@Test
	public void aMailToAFriendIsPreviewedSentAndCountedForTheRecipient() {
		SiteServer server = App.server();
		// Counts are taken before sending, so the checks below compare against these numbers
		// rather than fixed ones.
		int mailsBefore = server.mails.size();
		MainActivity main = App.login("alice", "alice123");
		PartMailWrite write = open(main, "/mail/create?mailrecpt=bob", PartMailWrite.class);
		int unread = server.unreadMails(server.account("bob"));
		((EditText) write.findViewById(R.id.textEditor)).setText("Bis heute Abend :wave:");

		App.takeScripts();
		clickAction(main, "Vorschau");
		String preview = App.awaitScript("AppInterface.renderPreview(");
		// The preview renders the smiley code as an image of the wave GIF.
		assertTrue(preview, preview.contains("Bis heute Abend <img src=") && preview.contains("wave.gif"));

		clickAction(main, "Absenden");
		assertTrue(App.awaitScript("AppInterface.renderPage(").contains(JSONValue.quote("/mail/")));
		assertEquals(mailsBefore + 1, server.mails.size());
		// The new mail is appended at index mailsBefore, after the existing ones.
		SiteServer.Mail mail = server.mails.get(mailsBefore);
		assertEquals("alice bob Bis heute Abend :wave:", mail.from + " " + mail.to + " " + mail.text);
		assertEquals(unread + 1, server.unreadMails(server.account("bob")));
	}

	@Test
	public void aMailToAnUnknownNameShowsTheRecipientErrorAndIsNotSent() {
		SiteServer server = App.server();
		int mailsBefore = server.mails.size();
		MainActivity main = App.login("alice", "alice123");
		PartMailWrite write = open(main, "/mail/create", PartMailWrite.class);
		TextView recipients = (TextView) write.findViewById(R.id.recipients);
		TextView error = (TextView) write.findViewById(R.id.error_recipients);
		// Moving focus away from the recipients field triggers the check of the names typed there.
		recipients.requestFocus();
		recipients.setText("bob, niemand");
		write.findViewById(R.id.textEditor).requestFocus();
		TestSupport.waitFor("the recipient error", () -> error.getVisibility() == View.VISIBLE);
		assertEquals("Diesen Nutzer gibt es nicht: niemand", error.getText().toString());

		((EditText) write.findViewById(R.id.textEditor)).setText("Hallo");
		clickAction(main, "Absenden");
		TestSupport.waitFor("the error again", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(mailsBefore, server.mails.size());
		// The refused send keeps the same editor Part active and adds no mail.
		assertTrue(active(main, PartMailWrite.class) == write);
	}

	@Test
	public void answeringFromTheStreamAddsAndRemovesTheCitation() {
		MainActivity main = App.login("alice", "alice123");
		PartHome home = open(main, "/home", PartHome.class);
		// The action button of a mail item opens the editor for an answer.
		row(home, "bob hat dir geschrieben: Hallo Alice!").findViewById(R.id.actionButton).performClick();
		PartMailWrite write = active(main, PartMailWrite.class);
		TextView recipients = (TextView) write.findViewById(R.id.recipients);
		EditText text = (EditText) write.findViewById(R.id.textEditor);
		text.setText("Ja, gern!");

		// the server answers with the citation and the recipient of the mail answered
		clickAction(main, "Zitat einfügen");
		TestSupport.waitFor("the citation", () -> text.getText().toString().startsWith(">"));
		assertEquals("bob", recipients.getText().toString());
		// The server's citation lines, each prefixed with "> ", come before the text already
		// typed, followed by a blank line. The recipient is set from the answered mail.
		assertEquals("> bob schrieb:\n> Hallo Alice!\n> Kommst du heute Abend in die Lobby?\n\nJa, gern!\n", text.getText().toString());

		clickAction(main, "Zitat entfernen");
		// Removing the citation leaves the typed text followed by a newline.
		assertEquals("Ja, gern!\n", text.getText().toString());
	}

	// ---- helpers

	private static <P extends Part> P open(MainActivity main, String url, Class<P> type) {
		// open first waits for any Part to be active, then dispatches the address and waits for
		// the wanted type.
		TestSupport.waitFor("the start page", () -> main.uiHelper().activePart() != null);
		main.mainDispatcher().dispatch(url);
		return active(main, type);
	}

	private static <P extends Part> P active(MainActivity main, Class<P> type) {
		TestSupport.waitFor(type.getSimpleName(), () -> type.isInstance(main.uiHelper().activePart()));
		return type.cast(main.uiHelper().activePart());
	}

	/**
	 * Only the laid-out child views are returned, not every adapter item.
	 */
	private static List<View> rows(ListView list) {
		List<View> l = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			l.add(list.getChildAt(i));
		}
		return l;
	}

	/** Scrolls the stream to the item whose text starts so and returns its row. */
	private static View row(PartHome home, String text) {
		TestSupport.waitFor("the stream", () -> home.listView != null && home.adapter.getCount() > 0);
		ListView list = home.listView.getWrappedList();
		for (int i = 0; i < home.adapter.getCount(); i++) {
			if (((PartHome.NewsItem) home.adapter.getItem(i)).msg.toString().startsWith(text)) {
				final int position = i;
				list.setSelection(position);
				// setSelection scrolls the list, and the row is ready once its position is within
				// the visible range. For example, position 7 with first visible position 5 is
				// child 2.
				TestSupport.waitFor("the row of " + text, () -> position >= list.getFirstVisiblePosition()
						&& position < list.getFirstVisiblePosition() + list.getChildCount());
				return list.getChildAt(position - list.getFirstVisiblePosition());
			}
		}
		// Reached only when no stream item text starts with the given text.
		throw new AssertionError("no item " + text);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.userName)).getText().toString();
	}

	/** The sticky header a row of the list shows (a WrapperView holds item and header). */
	private static String header(View row) {
		ViewGroup g = (ViewGroup) row;
		for (int i = 0; i < g.getChildCount(); i++) {
			// The header is looked up in each child of the wrapper, because the item and the
			// header are siblings there.
			TextView h = g.getChildAt(i).findViewById(R.id.listHeader);
			if (h != null) {
				return h.getText().toString();
			}
		}
		return null;
	}

	private static Toolbar toolbar(MainActivity main) {
		// The menu may fill after the Part appears, so the wait is for at least one item.
		TestSupport.waitFor("the menu", () -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().size() > 0);
		return main.findViewById(R.id.toolbar);
	}

	/** Taps the toolbar's action button with this title. */
	private static void clickAction(MainActivity main, String title) {
		ArrayList<View> found = new ArrayList<>();
		TestSupport.waitFor("the action " + title, () -> {
			// The list is cleared on each try so only views found in the latest search count.
			// Matching is by content description.
			found.clear();
			toolbar(main).findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			return !found.isEmpty();
		});
		found.get(0).performClick();
	}

	/** A plain chat client for the account, online at the stand-in with an away text. */
	private static ChatPeer goOnline(String login, String password, String away) throws Exception {
		SiteServer server = App.server();
		ChatPeer peer = new ChatPeer(login, password);
		peer.send("W1#a#" + away);
		// The peer's away text must show on the server's first connection for the account before
		// the app reads the friends list.
		TestSupport.waitFor(login + " away", () -> away.equals(server.chat.connsOf(server.account(login)).get(0).away));
		return peer;
	}
}
