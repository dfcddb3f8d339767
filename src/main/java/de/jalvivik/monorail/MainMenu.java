/*
 * Drives the side navigation drawer: it opens, closes and toggles the start drawer from the
 * toolbar button, the menu key and back presses, and turns menu button taps into root paths for
 * the activity's dispatcher. It also keeps the drawer's list of chat links (dialogs and
 * chatrooms), backed by two maps keyed by lowercased name, and rebuilds or patches that list from
 * the onSpinEvent callbacks. A null drawer layout is treated as a menu that is always shown, and
 * show and hide then do nothing. The closeOnNextBack flag ties handleAdditionalBack,
 * onBackPressed, onKeyDown and the drawer callbacks into a two-step exit. The constructor
 * registers on the event bus, and onDestroy unregisters it.
 */
package de.jalvivik.monorail;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.monorail.chat.ChatroomData;
import de.jalvivik.monorail.chat.DialogData;
import de.jalvivik.widget.BadgeDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Navigation drawer. Contains handlers which in turn deploy activities and parts.
 */
final class MainMenu implements DrawerLayout.DrawerListener {
	private final MainActivity activity;

	private final Toolbar toolbar;

	private final DrawerLayout drawerLayout;

	private final ScrollView sideNav;

	private final ImageView userPhoto;

	private final LinearLayout chatListLayout;

	private final Button chatButton;

	/**
	 * Icon drawables for the news and mail buttons; updateBadge later sets their counts.
	 */
	private final BadgeDrawable newsDrawable, mailDrawable;

	// Flag for whether we have offered the 2nd click on back to close the app
	private boolean closeOnNextBack;

	/**
	 * Looks up the drawer views once. Only the drawer layout is checked for null here; the
	 * profile, news and mail buttons are used directly.
	 */
	MainMenu(MainActivity activity, Toolbar toolbar, UserInfo userInfo) {
		this.activity = activity;
		this.toolbar = toolbar;

		Resources res = activity.getResources();
		drawerLayout = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
		sideNav = (ScrollView)activity.findViewById(R.id.sidenav);
		chatListLayout = (LinearLayout)activity.findViewById(R.id.sm_chat_list);
		chatButton = (Button) activity.findViewById(R.id.sm_button_chat);
		Button profile = (Button) activity.findViewById(R.id.sm_button_profile);
		profile.setText(activity.getString(R.string.menu_your_profile) + "\n" + userInfo.getLogin());
		userPhoto = (ImageView)activity.findViewById(R.id.sm_user_photo);

		// 24 sp in pixels for this display, e.g. 48 px when the scaled density is 2.0, so both
		// badge icons follow the text scale.
		int iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, res.getDisplayMetrics());
		final Button news = (Button) activity.findViewById(R.id.sm_button_news);
		newsDrawable = new BadgeDrawable(activity, R.drawable.sm_icon_news, R.drawable.badge);
		newsDrawable.setSize(iconSize);
		news.setCompoundDrawablesWithIntrinsicBounds(newsDrawable, null, null, null);
		final Button mail = (Button) activity.findViewById(R.id.sm_button_mail);
		mailDrawable = new BadgeDrawable(activity, R.drawable.sm_icon_mail, R.drawable.badge);
		mailDrawable.setSize(iconSize);
		mail.setCompoundDrawablesWithIntrinsicBounds(mailDrawable, null, null, null);

		if (drawerLayout != null) {
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			// Starts locked closed so the drawer cannot be swiped open; onDrawerOpened unlocks it
			// and onDrawerClosed locks it again.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerLayout.setFocusableInTouchMode(false);
			drawerLayout.setDrawerListener(this);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggle();
			}
		});

		// Paired with the unregister in onDestroy; this object stays registered until then.
		EventBus.instance.register(this);
	}

	// lifecycle

	void onPostCreate(Bundle savedInstanceState) {

	}

	void onDestroy() {
		EventBus.instance.unregister(this);

		try {
			// Any exception while clearing the drawer's children is swallowed so destruction
			// continues.
			if (sideNav != null) sideNav.removeAllViews();
		} catch (Exception exc) {
			// ignore
		}
	}

	/**
	 * Returns true when the press was consumed. With the drawer open, an armed flag finishes the
	 * activity, otherwise the drawer just closes. With the drawer closed or absent, the caller
	 * handles back.
	 */
	boolean onBackPressed() {
		if (hidesContent()) {
			if (closeOnNextBack) {
				activity.finish();
			} else {
				hide();
			}
			return true;
		}
		return false;
	}

	boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held menu key toggles; repeats fall through and return false.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
			toggle();
			return true;
		}
		// Any key other than back disarms the pending exit, so a later back press only closes the
		// drawer.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			closeOnNextBack = false;
		}
		return false;
	}

	// queries

	private boolean isAlwaysOpen() {
		return drawerLayout == null;
	}

	private boolean isOpen() {
		return (drawerLayout != null) && drawerLayout.isDrawerOpen(Gravity.START);
	}

	/**
	 * True only when a drawer layout exists and its start drawer is open, i.e. the menu actually
	 * covers the content.
	 */
	private boolean hidesContent() {
		return (!isAlwaysOpen() && isOpen());
	}

	// commands

	public void show() {
		if (drawerLayout != null) {
			// Focus is cleared first, and the end drawer is closed before the start drawer opens,
			// so both never cover the content at once.
			activity.uiHelper().clearFocus();

			// Close the opposite drawer first
			if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
				drawerLayout.closeDrawer(GravityCompat.END);
			}

			drawerLayout.openDrawer(Gravity.START);
		}
	}

	public void hide() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(Gravity.START);
			// Closing through hide also disarms the exit flag.
			closeOnNextBack = false;
		}
	}

	public void toggle() {
		// Toggling always disarms the exit flag, even when show does nothing because there is no
		// drawer layout.
		closeOnNextBack = false;
		if (isOpen()) {
			hide();
		} else {
			show();
		}
	}

	/**
	 * Handles a back press the content did not use. Finishes when the drawer is open or, with a
	 * permanent menu, when the flag is armed; otherwise it arms the flag and shows a toast
	 * (permanent menu) or opens the drawer. With a drawer: the first back opens it and arms the
	 * flag; the second back, whether it reaches onBackPressed or this method, sees an open drawer
	 * and finishes.
	 */
	void handleAdditionalBack() {
		if ((isAlwaysOpen() && closeOnNextBack) || isOpen()) {
			activity.finish();
		} else {
			closeOnNextBack = true;
			if (isAlwaysOpen()) {
				activity.shortToast(R.string.press_back_to_leave);
			} else {
				show();
			}
		}
	}

	// Chat buttons

	void setChatButtonState(ChatService.State state) {
		// Nothing is updated after logout.
		if (activity.alreadyLoggedOut) return;

		String stateString;
		switch (state) {
			case OFFLINE: stateString = activity.getString(R.string.chat_state_offline); break;
			case CONNECTING: stateString = activity.getString(R.string.chat_state_connecting); break;
			case ONLINE: stateString = activity.getString(R.string.chat_state_online); break;
			case AWAY: stateString = activity.getString(R.string.chat_state_away); break;
			// Any other state gets an empty suffix and no size span.
			default: stateString = ""; break;
		}
		String baseString = activity.getString(R.string.menu_chat);
		// Two spaces separate the label and the state, and the span starts after them: a 4-char
		// label and a 6-char state give a 12-char string with the span over 6..12 at 80% size.
		SpannableString ss = new SpannableString(baseString + "  " + stateString);
		if (stateString.length() > 0) {
			ss.setSpan(new RelativeSizeSpan(0.8f), baseString.length() + 2, ss.length(), 0);
		}
		if (chatButton != null) {
			chatButton.setText(ss, TextView.BufferType.SPANNABLE);
		}

		// Forces the options menu to be rebuilt so it can reflect the new state.
		activity.invalidateOptionsMenu();

		// Clear chatroom data when the chat goes offline
		if (state == ChatService.State.OFFLINE) {
			// Going offline drops all history tabs and the chatroom links before the rebuild
			// below.
			activity.historyManager().removeAllTabs();

			chatroomList.clear();
		}
		// The link list is rebuilt from the chat service in every state.
		refreshChatList();
	}

	// dialog/chatroom links

	/** Data associated with a link */
	private static class ChatUIHolder {
		/**
		 * what is the name passed to showDialog or showChatroom; type is "dialog" or "chatroom"
		 * and selects which one chatClickHandler calls.
		 */
		final TextView link;
		final String what;
		final String type;

		ChatUIHolder(TextView link, String what, String type) {
			this.link = link;
			this.what = what;
			this.type = type;
		}
	}

	/** List of displayed dialogs; map from partner name (lowercase) to link holder */
	private final Map<String,ChatUIHolder> dialogList = new HashMap<String, ChatUIHolder>();

	/** List of chatrooms; map from chatroom name (lowercase) to link holder */
	private final Map<String,ChatUIHolder> chatroomList = new HashMap<String, ChatUIHolder>();

	/**
	 * Lookups are lowercased, so names that differ only in case share one link.
	 */
	private boolean hasDialog(String name) {
		return dialogList.containsKey(name.toLowerCase());
	}

	/**
	 * Clears the unread marker by swapping the left icon back to the empty one and dropping the
	 * "new messages" part of the description.
	 */
	private void unmarkDialog(String name) {
		ChatUIHolder chatUIHolder = dialogList.get(name.toLowerCase());
		if (chatUIHolder != null) {
			TextView view = chatUIHolder.link;
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sm_icon_empty, 0, 0, 0);
			view.setContentDescription(activity.getString(R.string.description_dialog_with, name));
		}
	}

	/**
	 * Marks unread by swapping the left icon; the content description also gains the "new
	 * messages" text for accessibility.
	 */
	private void markDialog(String name) {
		ChatUIHolder chatUIHolder = dialogList.get(name.toLowerCase());
		if (chatUIHolder != null) {
			TextView view = chatUIHolder.link;
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sm_icon_chat_highlight, 0, 0, 0);
			view.setContentDescription(activity.getString(R.string.description_dialog_with, name) + " - " + activity.getString(R.string.description_new_messages));
		}
	}

	/**
	 * Chatroom marks change only the icon; the content description stays as set in
	 * addChatroomLink.
	 */
	private void markChatroom(String name) {
		ChatUIHolder chatUIHolder = chatroomList.get(name.toLowerCase());
		if (chatUIHolder != null) {
			TextView view = chatUIHolder.link;
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sm_icon_chat_highlight, 0, 0, 0);
		}
	}

	private void unmarkChatroom(String name) {
		ChatUIHolder chatUIHolder = chatroomList.get(name.toLowerCase());
		if (chatUIHolder != null) {
			TextView view = chatUIHolder.link;
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sm_icon_empty, 0, 0, 0);
		}
	}

	/**
	 * A name already present (ignoring case) adds nothing. Dialog links are appended after all
	 * existing links.
	 */
	void addDialogLink(String partnername) {
		if (dialogList.containsKey(partnername.toLowerCase())) return;

		// Inflated without attaching so the layout params come from chatListLayout while addView
		// decides the position.
		Button view  = (Button) activity.getLayoutInflater().inflate(R.layout.sidenav_chatlink,
				chatListLayout, false);
		view.setText(partnername);
		view.setOnClickListener(chatClickHandler);
		view.setContentDescription(activity.getString(R.string.description_dialog_with, partnername));
		chatListLayout.addView(view);
		chatListLayout.setVisibility(View.VISIBLE);

		ChatUIHolder chatUIHolder = new ChatUIHolder(view, partnername, "dialog");
		// The holder goes into the view's tag for chatClickHandler and into the map for marking
		// and removal.
		view.setTag(chatUIHolder);
		dialogList.put(partnername.toLowerCase(), chatUIHolder);
	}

	void addChatroomLink(String key, String name) {
		if (chatroomList.containsKey(key.toLowerCase())) return;

		Button view  = (Button) activity.getLayoutInflater().inflate(R.layout.sidenav_chatlink,
				chatListLayout, false);
		view.setText(name);
		view.setOnClickListener(chatClickHandler);
		view.setContentDescription(activity.getString(R.string.description_chatroom, name));
		// Chatroom links are inserted at index 0, so they stay above dialogs; rooms added in
		// sorted order A, B, C end up shown as C, B, A.
		chatListLayout.addView(view, 0);
		chatListLayout.setVisibility(View.VISIBLE);

		// The key, not the display name, is what a click opens and what the mark methods look up.
		ChatUIHolder chatUIHolder = new ChatUIHolder(view, key, "chatroom");
		view.setTag(chatUIHolder);
		chatroomList.put(key.toLowerCase(), chatUIHolder);
	}

	/**
	 * Removes every chatroom link and returns their lowercased keys; dialog links are kept.
	 */
	Collection<String> leaveAllRooms() {
		List<String> result = new ArrayList<String>();
		// Iterate over a copy, entries are removed inside the loop
		for (String what : new ArrayList<String>(chatroomList.keySet())) {
			ChatUIHolder chatUIHolder = chatroomList.get(what);
			if (chatUIHolder != null) {
				chatListLayout.removeView(chatUIHolder.link);
				chatroomList.remove(what);

				result.add(what);
			}
		}
		updateChatListVisibility();
		return result;
	}

	private void updateChatListVisibility() {
		// Skipped while the activity is stopped.
		if (activity.isStopped) return;

		if (chatListLayout.getChildCount() == 0) {
			chatListLayout.setVisibility(View.GONE);

			// Redisplay the history top when a dialog or chatroom part is active
			try {
				// Exceptions from the part lookup or the redisplay are swallowed so link removal
				// still completes.
				Part p = activity.uiHelper().activePart();
				if (p instanceof PartDialog || p instanceof PartChatroom) {
					activity.redisplayHistoryTop();
				}
			} catch (Exception exc) {
				// ignore
			}
		} else {
			chatListLayout.setVisibility(View.VISIBLE);
		}
	}

	/** Updates the list of dialogs/chatrooms in the menu */
	private void refreshChatList() {
		// While stopped nothing is rebuilt and both maps keep their entries.
		if (activity.isStopped) return;

		// Views and both maps are cleared first so the duplicate checks in the add methods start
		// from empty.
		chatListLayout.removeAllViews();
		dialogList.clear();
		chatroomList.clear();

		// After logout the list stays empty.
		if (activity.alreadyLoggedOut) return;

		ChatService srv = ChatService.instance;
		// Chatrooms are listed only when the service exists and is online; dialogs come from the
		// static dialog list and are listed either way.
		if (srv != null && srv.getState().isOnline()) {
			try {
				List<ChatroomData> chatrooms = srv.chatroomList();
				// A failure while listing chatrooms is reported through warn and dialogs are still
				// processed.
				Collections.sort(chatrooms);
				for (ChatroomData data : chatrooms) {
					addChatroomLink(data.name, data.displayName);
					if (data.isUnread()) markChatroom(data.name);
				}
			} catch (Exception exc) {
				activity.warn(exc);
			}
		}
		try {
			List<DialogData> dialogs = ChatService.dialogList();
			Collections.sort(dialogs);
			for (DialogData data : dialogs) {
				addDialogLink(data.name);
				if (data.isUnread()) markDialog(data.name);
			}
		} catch (Exception exc) {
			activity.warn(exc);
		}
		updateChatListVisibility();
	}

	// menu bindings

	/** Dialog/chatroom link handler */
	private final View.OnClickListener chatClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			// Views without a ChatUIHolder tag open nothing.
			if (tag instanceof ChatUIHolder) {
				ChatUIHolder holder = (ChatUIHolder)tag;
				if (holder.type.equals("dialog")) {
					activity.showDialog(holder.what);
				} else if (holder.type.equals("chatroom")) {
					activity.showChatroom(holder.what);
				}
			}
			// The drawer closes after every link tap.
			hide();
		}
	};

	/* Handles clicks on side menu and on additional menu items. */
	public void dispatchMenuClick(View view) {
		// Each menu view must carry a String tag; the switch below throws on a null one.
		MonoApplication.leaveBreadcrumb("MainMenu " + view.getTag());
		UserInfo userInfo = activity.getUserInfo();
		String path = null;
		// Tags not listed leave path null, so nothing is dispatched and the drawer just closes.
		switch ((String)view.getTag()) {
			case "news": path = "/home"; break;
			case "people": path = "/mobile/people"; break;
			case "mail": path = "/mail/"; break;
			case "topics": path = "/themen/"; break;
			// The login is URL-encoded so it fits into a single path segment.
			case "profile": path = "/hp/" + Utils.urlEncode(userInfo.getLogin()) + "/"; break;
			case "chat": path = "/chat/"; break;

			case "blog": path = "/blog/entry-edit"; break;
			case "photos": path = "/image/"; break;

			case "add_photo":
				activity.startImageUploadActivity(null);
				hide();
				return;
			case "user_photo":
				// With no thumbnail known yet, tapping the photo opens the upload screen; once one
				// is known, it opens the profile.
				if (lastPhotoThumbnail == null) {
					activity.startImageUploadActivity("/image/photo-upload");
					hide();
					return;
				}
				path = "/hp/" + Utils.urlEncode(userInfo.getLogin()) + "/";
				break;

			// Logout returns without hiding the drawer.
			case "logout": activity.logout(); return;

			case "settings": path = "/profile/"; break;
			case "friends": path = "/mobile/friends"; break;
			case "mail_create": path = "/mail/create"; break;
		}
		if (path != null) {
			activity.mainDispatcher().dispatchRoot(path);
		}
		hide();
	}

	// events

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// not needed
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// Drawer callbacks are ignored after logout.
		if (activity.alreadyLoggedOut) return;

		Log.d("MainMenu", "onDrawerOpened");
		// Unlocked while open so the drawer can be swiped closed.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		if (drawerView == sideNav) {
			activity.uiHelper().onDrawerOpened();
			sideNav.requestFocus();

			// The first opening records menu_learnt in both the activity field and the
			// preferences; the check avoids writing again.
			if (!activity.menuLearnt) {
				activity.menuLearnt = true;
				activity.prefs.edit().putBoolean("menu_learnt", true).apply();
			}
		}
		// The keyboard is hidden whichever drawer opened.
		activity.hideKeyboard();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		if (activity.alreadyLoggedOut) return;

		// A closed drawer disarms the exit, so the next back press starts the two-step sequence
		// over.
		closeOnNextBack = false;
		// Relocked so the drawer cannot be swiped open again.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		if (drawerView == sideNav) {
			// Scrolls the menu list to the top.
			sideNav.fullScroll(View.FOCUS_UP);

			activity.uiHelper().onDrawerClosed();
		}
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		// not needed
	}

	/**
	 * Last thumbnail path received through UserInfo; null until one arrives. It also decides the
	 * user_photo action in dispatchMenuClick.
	 */
	private String lastPhotoThumbnail;

	private void updateBadge(UserInfo userInfo) {
		int newsCount = userInfo.getNewStream();
		int mailCount = userInfo.getNewMail();

		newsDrawable.setBadge(newsCount);
		mailDrawable.setBadge(mailCount);
	}

	public void onSpinEvent(Event.Simple event) {
		UserInfo userInfo = MonoApplication.instance.getUserInfo();
		// Only BADGE_UPDATED with a known user updates the counts; other simple events are
		// ignored.
		if (event == Event.Simple.BADGE_UPDATED && userInfo != null) {
			updateBadge(userInfo);
		}
	}

	public void onSpinEvent(UserInfo userInfo) {
		// Update user photo
		String photoThumbnail = userInfo.getPhotoThumbnail();
		// Only a change triggers work: null then "a" loads "a", "a" then "a" does nothing, "a"
		// then null shows the placeholder.
		if (photoThumbnail == null && lastPhotoThumbnail != null) {
			userPhoto.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.photo_placeholder));
		} else if (photoThumbnail != null && !photoThumbnail.equals(lastPhotoThumbnail)) {
			// The thumbnail path is turned into a full URL before loading.
			String photoUrl = MonoApplication.fullUrl(photoThumbnail);
			activity.picasso().load(photoUrl).into(userPhoto);
		}
		lastPhotoThumbnail = photoThumbnail;
	}

	public void onSpinEvent(ChatroomData data) {
		// Only renames an existing link; a chatroom without a link is not added here, and marking
		// it then finds no link.
		ChatUIHolder chatUIHolder = chatroomList.get(data.name.toLowerCase());
		if (chatUIHolder != null) {
			TextView view = chatUIHolder.link;
			view.setText(data.displayName);
		}
		if (data.isUnread()) markChatroom(data.name);
	}

	public void onSpinEvent(DialogData data) {
		// Dialog data adds a missing link before marking it.
		if (!hasDialog(data.name)) addDialogLink(data.name);
		if (data.isUnread()) markDialog(data.name);
	}

	public void onSpinEvent(ChatService.State state) {
		setChatButtonState(state);
	}

	public void onSpinEvent(Event.ChatEvent event) {
		// A closed chatroom or dialog removes just its link and updates visibility; other event
		// types and unknown names do nothing.
		if (event.type == Event.ChatEvent.Type.CHATROOM_CLOSED) {
			String key = event.name.toLowerCase();
			ChatUIHolder chatUIHolder = chatroomList.get(key);
			if (chatUIHolder == null) return;
			chatListLayout.removeView(chatUIHolder.link);
			chatroomList.remove(key);

			updateChatListVisibility();
		} else if (event.type == Event.ChatEvent.Type.DIALOG_CLOSED) {
			String key = event.name.toLowerCase();
			ChatUIHolder chatUIHolder = dialogList.get(key);
			if (chatUIHolder == null) return;
			chatListLayout.removeView(chatUIHolder.link);
			dialogList.remove(key);

			updateChatListVisibility();
		}
	}

	public void onSpinEvent(Event.ChatDataEvent event) {
		// Read-state changes swap the icon of the matching link; other event types and other data
		// kinds are ignored.
		if (event.type == Event.ChatDataEvent.Type.MARKED_READ) {
			if (event.data instanceof DialogData) {
				unmarkDialog(event.data.name);
			} else if (event.data instanceof ChatroomData) {
				unmarkChatroom(event.data.name);
			}
		} else if (event.type == Event.ChatDataEvent.Type.MARKED_UNREAD) {
			if (event.data instanceof DialogData) {
				markDialog(event.data.name);
			} else if (event.data instanceof ChatroomData) {
				markChatroom(event.data.name);
			}
		}
	}
}
