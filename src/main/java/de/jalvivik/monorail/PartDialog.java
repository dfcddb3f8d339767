/*
 * Shows a one-to-one chat with another user, with a header above the messages that holds the
 * partner's photo and three info lines. When the DialogData has no header info yet, the
 * constructor fetches it once through the userinfo API and stores it on the data, so a later part
 * for the same data skips the request. Typing is signalled with keypress 1 when the input first
 * gets text. Keypress 0 is sent by a delayed runnable after a pause or on hide, while sending a
 * message only clears the typing state. A status bar shows offline, typing or away text and is
 * refreshed whenever the dialog data or the partner's status changes.
 */
package de.jalvivik.monorail;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import de.jalvivik.http.HttpParams;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.json.JSONObject;
import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.monorail.chat.DialogData;

final class PartDialog extends ChatBasedPart<DialogData> implements
        TextView.OnEditorActionListener,
        View.OnKeyListener,
        View.OnClickListener,
        TextWatcher {
    /**
     * Utils.time() value recorded when keypress 1 was sent; 0 means no typing notice is
     * outstanding.
     */
    private int lastKeyPress = 0;
    /**
     * Posted 8000 ms after typing starts. It sends keypress 0 only if at least 7 Utils.time()
     * units have passed and no send or hide has reset lastKeyPress. It is not reposted, so if it
     * finds too little time has passed, lastKeyPress stays set until a send or onHide clears it.
     */
    private final Runnable keyPressRunnable = new Runnable() {
        public void run() {
            if (data != null && lastKeyPress != 0 &&
                    (Utils.time() - lastKeyPress) >= 7) {
                lastKeyPress = 0;
                ChatService.send("h" + data.name + "#0#0#keypress#0");
            }
        }
    };
    private final View headerView;

    @Override
    Type internalType() {
        return (Type.DIALOG);
    }

    PartDialog(MainActivity activity, DialogData data) {
        super(activity, data, 900);

        // Inflated with chatOutput as parent only to get layout params; it is not attached but
        // passed to the MessageAdapter as a header.
        headerView = getLayoutInflater().inflate(R.layout.three_line_photo_item, chatOutput,
                false);
        adapter = new MessageAdapter(activity, this, data.messages, headerView);
        chatOutput.setAdapter(adapter);
        inputField.addTextChangedListener(this);
        findViewById(R.id.chatSend).setOnClickListener(this);

        // Update avatar and status lines as good as we can.
        if (data.dialogPartnerInfo == null)
            activity.getApi("userinfo", new HttpParams(
                    "render", 1, "hexlogin", Utils.toHex(data.name)),
                    new JsonResponseHandler() {
                        public void onSuccess(final JSONObject obj) {
                            // Stores the response on the shared data, so the request is skipped
                            // the next time a part is built for this dialog.
                            data.dialogPartnerInfo = obj;
                            updateHeaderView();
                        }
                    }
            );
        else
            updateHeaderView();
    }

    /**
     * Requires dialogPartnerInfo to be set. The photo is loaded only when photourl is longer than
     * 4 characters, after being passed through MonoApplication.fullUrl. Tapping the photo opens
     * the partner's photo page, and tapping elsewhere on the header opens the profile. Missing
     * lines show as empty, and the adapter is notified so the header redraws.
     */
    private void updateHeaderView() {
        final ImageView photoView = (ImageView)headerView.findViewById(R.id.userPhoto);
        final String photoRelUrl = data.dialogPartnerInfo.optString("photourl", "");
        if (photoRelUrl.length() > 4) {
            activity.picasso().load(MonoApplication.fullUrl(photoRelUrl)).into(photoView);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.mainDispatcher().dispatch("/hp/" + Utils.urlEncode(data.name) +
                            "/photo");
                }
            });
        }
        ((TextView)headerView.findViewById(R.id.line1)).
                setText(data.dialogPartnerInfo.optString("line1", ""));
        ((TextView)headerView.findViewById(R.id.line2)).
                setText(data.dialogPartnerInfo.optString("line2", ""));
        ((TextView)headerView.findViewById(R.id.line3)).
                setText(data.dialogPartnerInfo.optString("line3", ""));
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.mainDispatcher().dispatchToProfile(data.name);
            }
        });
        adapter.notifyDataSetChanged();
    }

    String userName() {
        return (data.name);
    }

    String subTitle() {
        return (getString(R.string.dialog_with, data.name));
    }

    /**
     * Adds a close action that closes this dialog by the partner's name.
     */
    boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem startItem = menu.add(R.string.menuitem_close_dialog);
        startItem.setIcon(R.drawable.ab_close).
                setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                activity.closeDialog(data.name);
                                return true;
                            }
                        }
                );
        MenuItemCompat.setShowAsAction(startItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return (false);
    }

    /**
     * All four entries share id 0 and act only through their own listeners.
     */
    @Override
    void prepareMenu(SubMenu menu) {
        menu.add(0, 0, 0, getString(R.string.menuitem_show_profile)).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            activity.mainDispatcher().dispatchToProfile(data.name);
                            return true;
                        }
                    }
                );

        menu.add(0, 0, 0, getString(R.string.menuitem_send_gift)).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                activity.mainDispatcher().dispatchEscaped("/gifts/index?user=#ARG#", data.name);
                                return true;
                            }
                        }
                );
        menu.add(0, 0, 0, getString(R.string.menuitem_block_user)).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                ChatService.send("u#c#" + data.name);
                                activity.closeDialog(data.name);
                                return true;
                            }
                        }
                );
        menu.add(0, 0, 0, getString(R.string.menuitem_report_user)).
                setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            // Report blocks and closes the dialog the same way as Block, then
                            // opens the report page with the partner name escaped into the URL.
                            public boolean onMenuItemClick(MenuItem item) {
                                final String dialogPartnerName = data.name;
                                ChatService.send("u#c#" + dialogPartnerName);
                                activity.closeDialog(dialogPartnerName);
                                // Send a report.
                                activity.mainDispatcher().dispatchEscaped("/support/report?category=14;login=#ARG#", dialogPartnerName);
                                return true;
                            }
                        }
                );
    }

    /**
     * True when a UserInfo exists and lists the partner as a friend; false while no UserInfo is
     * available.
     */
    private boolean onlineStatusIsLive() {
        final UserInfo userInfo = MonoApplication.instance.getUserInfo();
        return (userInfo != null && userInfo.hasFriend(data.name));
    }

    void onShow() {
        super.onShow();

        // Marks the dialog read, refreshes the status bar and scrolls to the newest message. The
        // "k" command is sent only for an offline partner who is not a friend and when messages
        // exist.
        data.markRead();
        statusChanged();
        scrollToBottom();

        if (data.offline && adapter.getCount() > 0 && !onlineStatusIsLive())
            ChatService.send("k" + data.name);
    }

    void onHide() {
        // Cancels the pending runnable. If keypress 1 is still outstanding, it sends keypress 0 so
        // the typing notice does not outlive the visible part.
        handler.removeCallbacks(keyPressRunnable);
        if (lastKeyPress != 0) {
            lastKeyPress = 0;
            ChatService.send("h" + data.name + "#0#0#keypress#0");
        }
        super.onHide();
    }

    /**
     * Offline takes precedence. Otherwise typing is shown unless feature 32 is set, and after that
     * the away message. With none of these, the bar is emptied and hidden, and the early return
     * skips the final VISIBLE.
     */
    private void statusChanged() {
        if (data.offline) {
            statusView.setBackgroundColor(0xffff0000);
            statusView.setTextColor(0xffffffff);
            statusView.setTypeface(Typeface.DEFAULT_BOLD);
            statusView.setText(getString(R.string.user_is_offline,
                    data.name));
        } else {
            statusView.setBackgroundColor(0xffcccccc);
            statusView.setTextColor(0xff000000);
            statusView.setTypeface(Typeface.DEFAULT);

            if (data.typing && !userInfo.hasFeature(32)) {
                statusView.setText(getString(R.string.user_is_typing,
                        data.name));
            } else {
                if (data.awayMessage == null) {
                    statusView.setText("");
                    statusView.setVisibility(View.GONE);
                    return;
                } else
                    statusView.setText(getString(R.string.user_is_away,
                            data.name, data.awayMessage));
            }
        }

        statusView.setVisibility(View.VISIBLE);
    }

    protected void sendText() {
        // Input is dropped when the partner is flagged offline and is also a friend; a partner who
        // is offline but not a friend still gets the message.
        if (data.offline && onlineStatusIsLive())
            return;

        super.sendText();
    }

    protected void sendUserInput(String type, String data) {
        // Clearing lastKeyPress makes the pending runnable send nothing and lets the next edit
        // start a new typing notice. Dialog messages take the form "h" + name + "#1#" + type + "#"
        // + text.
        lastKeyPress = 0;
        // Dialog message.
        ChatService.send("h" + this.data.name + "#1#" + type + "#" + data);
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable ed) {
        // Runs on every edit, but only the first edit that leaves text, while lastKeyPress is 0,
        // sends keypress 1 and schedules the runnable. Deleting all text sends no keypress 0.
        if (lastKeyPress == 0 && inputField.getText().length() != 0 && !userInfo.hasFeature(32)) {
            lastKeyPress = Utils.time();
            ChatService.send("h" + data.name + "#0#0#keypress#1");
            handler.postDelayed(keyPressRunnable, 8000);
        }
    }

    /**
     * Reacts only to its own DialogData, compared by identity, and marks messages read only while
     * the part is showing.
     */
    public void onSpinEvent(final DialogData other) {
        if (other == data) {
            if (isShowing)
                data.markRead();

            adapter.setMessages(data.messages);
            adapter.notifyDataSetChanged();
            statusChanged();
        }
    }

    public void onSpinEvent(final Event.ChatEvent e) {
            // Matches the partner's status events by name, ignoring case.
            if (e.type == Event.ChatEvent.Type.USER_STATUS_CHANGE &&
                    e.name.equalsIgnoreCase(data.name))
                statusChanged();
    }
}
