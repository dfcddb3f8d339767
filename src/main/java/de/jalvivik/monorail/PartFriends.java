/*
 * Shows the user's friends in a list with sticky headers, or a message when there are none or
 * loading failed. friendsUpdated is the one path that rebuilds the content. The constructor calls
 * it, and both onSpinEvent overloads call it again when the user info or a friend's online status
 * changes. The list view and adapter are built on the first non-empty load and afterwards only
 * receive fresh data. Tapping a row opens a popup menu of per-friend actions, and every photo load
 * carries one tag so that onHide can cancel them all at once.
 */
package de.jalvivik.monorail;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import de.jalvivik.widget.BaseAdapterWithHeaders;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

final class PartFriends extends Part {
    
    private final UserInfo userInfo;
    private StickyListHeadersListView listView;
    private Adapter adapter;
    /**
     * Shared tag for every photo request made by the adapter, so onHide can cancel them all with
     * one cancelTag call.
     */
    private final Object PICASSO_TAG = new Object();
    
    /**
     * Instance initializers run after the Part superclass constructor returns, so getString must
     * already work at that point; the same holds for the three label fields below.
     */
    private final String[] headers = {
            getString(R.string.friend_online_now),
            getString(R.string.friend_online_recent),
            getString(R.string.friend_online_rest)
    };
    
    /**
     * The trailing space separates the label from the value that getView appends after it.
     */
    private final String textBirthyear = getString(R.string.friend_birthyear) + " ";
    private final String textBirthday = getString(R.string.friend_birthday) + " ";
    private final String textAway = getString(R.string.friend_away) + " ";
    
    PartFriends(final MainActivity activity) {
        super(activity);
        userInfo = activity.getUserInfo();
        friendsUpdated();
    }
    
    /**
     * A negative friend count means loading failed: the part shows an error text and a loading
     * dialog, then calls setup again. A count of zero shows a plain message, and any other count
     * shows the list.
     */
    private void friendsUpdated() {
        // The progress dialog is dismissed on every pass, so a dialog opened by an earlier failed
        // pass is closed once the data arrives.
        activity.dismissProgressDialog();
        
        final int numberOfFriends = userInfo.numberOfFriends(); 
        if (numberOfFriends < 0) {
            setContentView(R.layout.part_generic_textview);
            ((TextView) findViewById(R.id.infoView)).setText(R.string.problem_loading_friends);
            activity.showLoadingDialog();
            userInfo.setup();
            
        } else if (numberOfFriends == 0) {
            setContentView(R.layout.part_generic_textview);
            ((TextView) findViewById(R.id.infoView)).setText(R.string.no_friends);
            
        } else {
            // The list and adapter are created only once; later passes swap the data in place and
            // reuse the same list view.
            if (adapter == null) {
                listView = new StickyListHeadersListView(activity);
                
                adapter = new Adapter(headers, userInfo.getFriendsByActivity());
                listView.setAdapter(adapter);
                listView.setClickable(true);
                
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final Friend friend = (Friend) adapter.getItem(position);
                        showMenuFor(view, friend);
                    }
                });
            } else {
                adapter.updateData(headers, userInfo.getFriendsByActivity());
            }
            
            setContentView(listView);
        }
    }
    
    /**
     * Any open popup is closed first, so only one menu is shown at a time. Item ids 1 to 5 are
     * matched by the switch below; chat is offered only to online friends and email only when an
     * address is present.
     */
    private void showMenuFor(final View view, final Friend friend) {
        dismissPopup();
        popupMenu = new PopupMenu(activity, view);
        
        final Menu menu = popupMenu.getMenu();
        if (friend.online) {
            menu.add(0, 1, 0, R.string.menuitem_start_chat);
        }
        menu.add(0, 2, 0, R.string.menuitem_profile);
        menu.add(0, 3, 0, R.string.menuitem_send_mail);
        menu.add(0, 4, 0, R.string.menuitem_send_gift);
        
        if (friend.email != null && friend.email.length() > 0) {
            menu.add(0, 5, 0, R.string.menuitem_send_email);
        }
        
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // The popup is closed before the action runs, whichever item was picked.
                dismissPopup();
                
                switch (item.getItemId()) {
                case 1:
                    activity.startDialog(friend.login);
                    break;
                case 2:
                    activity.mainDispatcher().dispatchToProfile(friend.login);
                    break;
                case 3:
                    activity.mainDispatcher().dispatchEscaped("/mail/create?mailrecpt=#ARG#", friend.login);
                    break;
                case 4:
                    activity.mainDispatcher().dispatch("/gifts/index?id=" + friend.userId);
                    break;
                case 5:
                    Utils.dispatchToOS(activity, "mailto:" + friend.email);
                    break;
                }
                
                // Returns true for every id, including ids the switch does not match, which marks
                // the click as handled.
                return true;
            }
        });
        
        popupMenu.show();
    }
    
    @Override
    boolean isFilterable() {
        // Filtering is offered only after a non-empty load has created the adapter. getFilter
        // dereferences adapter without a check, so callers must test this first.
        return adapter != null;
    }
    
    @Override
    Filter getFilter() {
        return adapter.getFilter();
    }
    
    @Override
    String searchHint() {
        // With no list there is nothing to search, so the hint is null.
        return adapter == null ? null : getString(R.string.label_search_friends);
    }
    
    @Override
    String subTitle() {
        return getString(R.string.subtitle_friends);
    }
    
    @Override
    void onHide() {
        // Cancels pending photo loads before the part hides.
        activity.picasso().cancelTag(PICASSO_TAG);
        super.onHide();
    }
    
    public void onSpinEvent(UserInfo userInfo) {
        friendsUpdated();
    }
    
    public void onSpinEvent(final Event.ChatEvent chatEvent) {
        // Only status changes of users found in the friend list trigger a rebuild; all other chat
        // events are ignored.
        if (chatEvent.type == Event.ChatEvent.Type.USER_STATUS_CHANGE && userInfo.hasFriend(chatEvent.name)) {
            friendsUpdated();
        }
    }
    
    private class Adapter extends BaseAdapterWithHeaders<Friend> {
        Adapter(String[] headers, List<Friend> data) {
            super(PartFriends.this.activity, headers, data);
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Uses the view-holder pattern: child views are looked up once per inflated row and
            // then reused when the row is recycled.
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.two_line_photo_item, parent, false);
                holder = new ViewHolder();
                holder.friendName = (TextView) convertView.findViewById(R.id.userName);
                holder.additional = (TextView)convertView.findViewById(R.id.userAdditional);
                holder.userPhoto = (ImageView) convertView.findViewById(R.id.userPhoto);
                convertView.setTag(holder);
                
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            final Friend friend = data.get(position);
            holder.friendName.setText(friend.login);
            
            // birthday is dereferenced without a null check. A 4-character value is shown with the
            // birth-year label, and a longer value is shown with the birthday label.
            final int length = friend.birthday.length();
            // An empty away message or empty email still takes the else branch, but the checks
            // inside skip them, so such a friend can also end up with empty text. Every appended
            // line ends in '\n'.
            if ((friend.awayMessage == null) && (length <= 0) && (friend.email == null)) {
                holder.additional.setText("");
            } else {
                final StringBuilder sb = new StringBuilder(50);
                if (friend.awayMessage != null && !"".equals(friend.awayMessage)) {
                    sb.append(textAway).append(friend.awayMessage).append('\n');
                }
                if (length == 4) {
                    sb.append(textBirthyear).append(friend.birthday).append('\n');
                } else if (length > 4) {
                    sb.append(textBirthday).append(friend.birthday).append('\n');
                }
                if (friend.email != null && !"".equals(friend.email)) {
                    sb.append(friend.email).append('\n');
                }
                holder.additional.setText(sb.toString());
            }
            
            // Resets to the placeholder first so a recycled row never shows the previous friend's
            // photo while the new one loads.
            holder.userPhoto.setImageResource(R.drawable.empty);
            // URLs of 8 characters or fewer count as absent. In that case cancelRequest stops any
            // earlier load still aimed at this recycled image view.
            if (friend.photoUrl != null && friend.photoUrl.length() > 8) {
                activity.picasso().load(friend.photoUrl).tag(PICASSO_TAG).into(holder.userPhoto);
            } else {
                activity.picasso().cancelRequest(holder.userPhoto);
            }
            
            return convertView;
        }
        
        @Override
        public long getHeaderId(final int position) {
            final Friend item = data.get(position);
            // Activity values 0, 1 and 2 are kept as they are, and anything larger is capped. For
            // example, activity 5 gives header id 2.
            return (item.activity > 2) ? 2 : item.activity;
        }
    }
    
    static class ViewHolder {
        TextView friendName;
        ImageView userPhoto;
        TextView additional;
    }
}
