/*
 * Shows one chat room: the message list inherited from ChatBasedPart plus a user list whose
 * placement depends on screen width. UserlistAdapter holds its own copy of the room's users.
 * onSpinEvent(ChatroomUsers) swaps in a new copy and updates the badge count on the action-bar
 * icon. relayoutRoom builds a new ListView on each show and each configuration change. It puts the
 * list either in a fixed placeholder beside the chat or in a right-hand drawer, and the flag it
 * sets decides what toggleRightDrawer does. Tapping a user opens a popup whose entries depend on
 * whether that user is the local login and on the room rights; each entry either navigates or
 * sends a command string through ChatService.
 */
package de.jalvivik.monorail;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.monorail.chat.ChatroomData;
import de.jalvivik.monorail.chat.ChatroomUser;
import de.jalvivik.widget.BadgeDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class PartChatroom extends ChatBasedPart<ChatroomData> {

    /**
     * Caches the two child views of a row, so findViewById runs only when a row is first inflated.
     */
    static class UserlistViewHolder {
        TextView userName;
        ImageView userIcon;
    }

    static class UserlistAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * Replaced as a whole by setUsers, never changed in place, so getCount, getItem and
         * getView each read whichever copy is current. Callers must follow setUsers with
         * notifyDataSetChanged before the list redraws.
         */
        private volatile List<ChatroomUser> users;
        private final UserInfo userInfo;

        public UserlistAdapter(MainActivity activity, UserInfo info,
                               Collection<ChatroomUser> userlist) {
            Log.d("PartChatroom", "Created UserlistAdapter: " + userlist.size());
            synchronized (this) {
                // Copies the collection, so later changes to the room's own user set show only
                // after setUsers is called.
                users = new ArrayList<ChatroomUser>(userlist);
            }
            userInfo = info;
            inflater = activity.getLayoutInflater();
        }

        void setUsers(Collection<ChatroomUser> userlist) {
            Log.d("PartChatroom", "Updated users: " + userlist.size());
            synchronized (this) {
                users = new ArrayList<ChatroomUser>(userlist);
            }
        }

        @Override
        public int getCount() {
            return users.size();
        }

        /**
         * Returns null for a position out of range, such as a row clicked after the list shrank.
         */
        @Override
        public Object getItem(int position) {
            try {
                return (users.get(position));
            } catch (IndexOutOfBoundsException e) {
                return (null);
            }
        }

       @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids do not follow a user across setUsers.
            return (position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserlistViewHolder viewHolder;

            // Inflates and tags a holder only for a new row; a recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.userlist_list_item, parent, false);
                viewHolder = new UserlistViewHolder();
                viewHolder.userName = (TextView)convertView.findViewById(R.id.userName);
                viewHolder.userIcon = (ImageView)convertView.findViewById(R.id.userIcon);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (UserlistViewHolder) convertView.getTag();

            final ChatroomUser user = users.get(position);
            viewHolder.userName.setText(user.name);
            viewHolder.userName.setTextColor(user.preferredColor());

            // Every row is styled fully below, because a recycled row still carries the typeface,
            // paint flags and icon of the user it showed before.
            boolean isFriend = userInfo.hasFriend(user.name);
            boolean isAway = user.isAway();

            // Away users are italic and friends bold; a user who is both gets BOLD_ITALIC.
            if (isAway && isFriend)
                viewHolder.userName.setTypeface(null, Typeface.BOLD_ITALIC);
            else if (isAway)
                viewHolder.userName.setTypeface(null, Typeface.ITALIC);
            else if (isFriend)
                viewHolder.userName.setTypeface(null, Typeface.BOLD);
            else
                viewHolder.userName.setTypeface(null, Typeface.NORMAL);

            // The strike-through bit is both set and cleared explicitly, since a recycled row may
            // still have it from a muted user. All other paint flags are kept as they are.
            if (user.isMuted())
                viewHolder.userName.setPaintFlags(viewHolder.userName.getPaintFlags() |
                        Paint.STRIKE_THRU_TEXT_FLAG);
            else
                viewHolder.userName.setPaintFlags(viewHolder.userName.getPaintFlags() &
                        (~Paint.STRIKE_THRU_TEXT_FLAG));

            // Gender 1 shows the male icon and 2 the female icon. Any other value sets the empty
            // drawable, so no icon from an earlier row remains.
            switch (user.gender()) {
                case 1:
                    viewHolder.userIcon.setImageResource(R.drawable.male);
                    break;
                case 2:
                    viewHolder.userIcon.setImageResource(R.drawable.female);
                    break;
                default:
                    viewHolder.userIcon.setImageResource(R.drawable.empty);
                    break;
            }

            return (convertView);
        }
    }

    private final DrawerLayout drawerLayout;
    private final UserlistAdapter userlistAdapter;
    /**
     * Action-bar icon for the user-list menu item, badged with the number of users.
     */
    private final BadgeDrawable userlistIconDrawable;
    /**
     * Replaced by each relayoutRoom call and null until the first one.
     */
    private ListView userList;
    /**
     * True when the list sits permanently beside the chat rather than in the drawer; only
     * relayoutRoom sets it.
     */
    private boolean userlistAlwaysOnScreen = false;

    @Override
    Type internalType() {
        return (Type.CHATROOM);
    }

    PartChatroom(MainActivity activity, ChatroomData data) {
        super(activity, data, 500);

        // Unlike the dialog part, the room's message adapter gets no header view.
        adapter = new MessageAdapter(activity, this, data.messages, null);
        chatOutput.setAdapter(adapter);

        final ChatroomData.ChatroomUsers userlist = data.users();
        userlistAdapter = new UserlistAdapter(activity, userInfo, userlist);
        userlistIconDrawable = new BadgeDrawable(activity, R.drawable.ab_people, 0);
        userlistIconDrawable.setTextSizes(18, 16);
        // The badge starts at the current user count, for example 12 for a room with 12 users.
        userlistIconDrawable.setBadge(userlist.size());
        drawerLayout = (DrawerLayout)findViewById(R.id.chat_drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.setFocusableInTouchMode(false);
    }

    /**
     * Walks the children from last to first, so removing one does not shift the indices still to
     * visit. Each child's gravity is resolved against its layout direction before the test, and
     * any child whose result shares a bit with GravityCompat.END is removed. A child with no
     * gravity, such as the main content, stays.
     */
    private void removeRightDrawer() {
        for (int n = drawerLayout.getChildCount() - 1; n >= 0; n--) {
            final View v = drawerLayout.getChildAt(n);
            if (v != null) {
                final int absGravity = GravityCompat.getAbsoluteGravity(
                        ((DrawerLayout.LayoutParams)v.getLayoutParams()).gravity,
                        ViewCompat.getLayoutDirection(v));
                if ((absGravity & GravityCompat.END) != 0)
                    drawerLayout.removeViewAt(n);
            }
        }
    }

    /**
     * Converts dp to pixels for the current density, so 280 dp at density 2.0 gives 560 px. The
     * drawer fills the full height and opens from the end edge.
     */
    private void addRightDrawer(View v, int dp) {
        final int widthPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, activity.getResources().getDisplayMetrics());
        final DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(
                widthPixel, FrameLayout.LayoutParams.MATCH_PARENT, GravityCompat.END);

        drawerLayout.addView(v, lp);
    }

    /**
     * In side-by-side mode the menu button only shows or hides the list. Otherwise it opens or
     * closes the END drawer.
     */
    private void toggleRightDrawer() {
        if (userlistAlwaysOnScreen) {
            if (userList != null) {
                if (userList.getVisibility() == View.VISIBLE)
                    userList.setVisibility(View.GONE);
                else
                    userList.setVisibility(View.VISIBLE);
            }
        } else try {
            // DrawerLayout throws IllegalArgumentException when it has no drawer at that gravity;
            // the catch reports this through activity.warn instead of letting it escape.
            if (drawerLayout.isDrawerOpen(GravityCompat.END))
                drawerLayout.closeDrawer(GravityCompat.END);
            else {
                activity.uiHelper().clearFocus();
                drawerLayout.openDrawer(GravityCompat.END);
            }
        } catch (IllegalArgumentException e) {
            activity.warn("Missing right drawer", e);
        }
    }

    /**
     * Runs from onShow and on each configuration change. It first removes any earlier list from
     * both the drawer and the placeholder, then places a new one. When Utils.screenWidth returns
     * 640 or more, the list goes into the placeholder at 200 dp wide; below that it becomes a 280
     * dp END drawer.
     */
    private void relayoutRoom() {
        final int screenWidth = Utils.screenWidth(activity);

        Log.d("PartChatroom", "screenWidth is " + screenWidth);

        userlistAlwaysOnScreen = (screenWidth >= 640);

        removeRightDrawer();
        FrameLayout phWrapper = (FrameLayout)findViewById(R.id.chatPlaceholder);
        phWrapper.removeAllViews();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        userList = new ListView(activity);
        userList.setBackgroundResource(R.color.userlist_background);
        userList.setAdapter(userlistAdapter);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Log.d("PartChatroom", "onItemClick");

                // getItem returns null for a position that no longer exists, so a tap that lands
                // after the list shrank opens no menu.
                final ChatroomUser user = (ChatroomUser)userlistAdapter.getItem(position);
                if (user != null)
                    showMenuFor(itemView, user);
            }
        });

        if (userlistAlwaysOnScreen) {
            final int widthPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    200, metrics);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    widthPixel, FrameLayout.LayoutParams.MATCH_PARENT);

            phWrapper.addView(userList, lp);
            // Only side-by-side mode makes the placeholder visible; drawer mode leaves its
            // visibility unchanged.
            phWrapper.setVisibility(View.VISIBLE);
            userList.setVisibility(View.VISIBLE);
        } else
            addRightDrawer(userList, 280);

        // This will cause a call to onPrepareOptionsMenu.
        activity.invalidateOptionsMenu();
    }

    void onShow() {
        super.onShow();

        // Marks the room read before relaying out; relayoutRoom also invalidates the options menu.
        data.markRead();
        relayoutRoom();
    }

    /**
     * Consumes Back only to close an open user drawer. Returning false leaves Back to the caller.
     */
    boolean onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
            return (true);
        }

        return (false);
    }

    String subTitle() {
        return (getString(R.string.description_chatroom, data.displayName));
    }

    void onPrepareOptionsMenuFirst(Menu menu) {
        // The user-list toggle carries the badged icon, and the close item leaves the room by its
        // name. Both are always shown as action buttons.
        final MenuItem userlistItem = menu.add(R.string.menuitem_userlist);
        userlistItem.setIcon(userlistIconDrawable).
                setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                toggleRightDrawer();
                                return true;
                            }
                        }
                );
        MenuItemCompat.setShowAsAction(userlistItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        final MenuItem closeItem = menu.add(R.string.menuitem_close_chatroom);
        closeItem.setIcon(R.drawable.ab_close).
                setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                activity.leaveRoom(data.name);
                                return true;
                            }
                        }
                );
        MenuItemCompat.setShowAsAction(closeItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Builds a new menu for each tap and dismisses any earlier popup first. The item ids are what
     * the click switch below dispatches on. The local user is matched by lowercasing the row name
     * and comparing it to getLowerLogin. For that user only the profile entry appears, plus deop
     * when the user is a temporary op and currentRights is above 0.
     */
    private void showMenuFor(View v, final ChatroomUser usr) {
        dismissPopup();
        popupMenu = new PopupMenu(activity, v);
        final Menu menu = popupMenu.getMenu();
        boolean itsme = userInfo.getLowerLogin().equals(usr.name.toLowerCase());

        if (!itsme)
            menu.add(0, 1, 0, R.string.menuitem_start_chat);

        menu.add(0, 2, 0, R.string.menuitem_profile);

        if (!itsme) {
            menu.add(0, 10, 0, R.string.menuitem_send_gift);

            // Item 11 is added only in the room whose name equals this literal.
            if ("Schneeballschlacht".equals(data.name))
                menu.add(0, 11, 0, "Schneeball werfen");

            menu.add(0, 12, 0, "Erwähnen");
        }

        // With currentRights above 0, another user who is not an op can be opped, and a temporary
        // op, including oneself, can be deopped. Warn and kick need another user who is not an op.
        // Mute or demute and kickban also need currentRights above 1.
        if (data.currentRights > 0) {
            if (!itsme && !usr.isOp())
                menu.add(0, 3, 0, R.string.chat_command_op);
            else if (usr.isTempOp())
                menu.add(0, 4, 0, R.string.chat_command_deop);

            if (!itsme && !usr.isOp()) {
                menu.add(0, 9, 0, R.string.chat_command_warn);
                menu.add(0, 5, 0, R.string.chat_command_kick);

                if (data.currentRights > 1) {
                    // Exactly one of mute or demute is offered, chosen by the target's current
                    // muted state.
                    if (usr.isMuted())
                        menu.add(0, 7, 0, R.string.chat_command_demute);
                    else
                        menu.add(0, 6, 0, R.string.chat_command_mute);

                    menu.add(0, 8, 0, R.string.chat_command_kickban);
                }
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The popup is dismissed before the chosen action runs.
                dismissPopup();

                switch (item.getItemId()) {
                    case 1:
                        // IM
                        activity.startDialog(usr.name);
                        break;
                    case 2:
                        // Profile
                        activity.mainDispatcher().dispatchToProfile(usr.name);
                        break;
                    case 3:
                        // Op
                        ChatService.send("|" + data.name + "#a#" + usr.name + "#");
                        break;
                    case 4:
                        // Deop
                        ChatService.send("|" + data.name + "#A#" + usr.name + "#");
                        break;
                    case 5:
                        // Kick
                        ChatService.send("|" + data.name + "#C#" + usr.name + "#");
                        break;
                    case 6:
                        // Mute
                        ChatService.send("|" + data.name + "#B#" + usr.name + "#");
                        break;
                    case 7:
                        // Demute
                        ChatService.send("|" + data.name + "#b#" + usr.name + "#");
                        break;
                    case 8:
                        // Kickban
                        ChatService.send("|" + data.name + "#D#" + usr.name + "#");
                        break;
                    case 9:
                        // Warn
                        ChatService.send("g" + data.name + "#0#warn#" +
                                Utils.toCesu(usr.name + "#"));
                        break;
                    case 10:
                        // Send gift
                        activity.mainDispatcher().dispatchEscaped("/gifts/index?user=#ARG#", usr.name);
                        break;
                    case 11:
                        // Send Schneeball
                        activity.mainDispatcher().dispatchEscaped("/gifts/send?itemid=93;user=#ARG#", usr.name);
                        break;
                    case 12:
                        // Insert
                        String insert = usr.name;
                        Editable txt = inputField.getText();

                        if (txt.length() > 0)
                            insert = " " + insert;

                        insert = insert + " ";
                        inputField.append(insert);
                        break;
                }

                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Room messages take the form "g" + room + "#" + type + "#" + text. The data parameter shadows
     * the field, which is why the room is read through this.data.
     */
    protected void sendUserInput(String type, String data) {
        // Chatroom message.
        ChatService.send("g" + this.data.name + "#" + type + "#" + data);
    }

    /**
     * Ignores user lists that belong to another room, compared by identity. The badge and adapter
     * are always updated, but the options menu is rebuilt only in drawer mode.
     */
    public void onSpinEvent(final ChatroomData.ChatroomUsers users) {
        if (users.room != data)
            return;

        userlistIconDrawable.setBadge(users.size());
        userlistAdapter.setUsers(users);
        userlistAdapter.notifyDataSetChanged();

        if (!userlistAlwaysOnScreen)
            activity.invalidateOptionsMenu();
    }

    /**
     * Acts only for this part's own ChatroomData, compared by identity. It resets the adapter's
     * message list and rebuilds the options menu.
     */
    public void onSpinEvent(final ChatroomData other) {
        if (data != other)
            return;

        adapter.setMessages(data.messages);
        adapter.notifyDataSetChanged();
        activity.invalidateOptionsMenu();
    }

    public void onSpinEvent(final Configuration newConfig) {
        // Each configuration change reruns the width check, so the choice between side list and
        // drawer follows the new screen.
        relayoutRoom();
    }
}
