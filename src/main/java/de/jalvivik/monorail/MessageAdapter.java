/*
 * Feeds chat messages to an adapter view, with a fixed header view at position 0 and message i at
 * position i+1. Message rows are MyTextViews, styled once when created and reused afterwards; each
 * shows the message's spannable with a hanging indent. setMessages replaces the snapshot array the
 * other methods read, and a long press copies a row's text to the clipboard.
 */
package de.jalvivik.monorail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;

import de.jalvivik.monorail.chat.ChatMessage;
import de.jalvivik.widget.ImageDownloader;
import de.jalvivik.widget.MyTextView;

import java.util.List;

class MessageAdapter extends BaseAdapter implements View.OnLongClickListener {
	private final MainActivity activity;
	private final ImageDownloader downloader;
	private final int padding;
	private final int textSize;
	private final int linkColor;
	/**
	 * Shared by every adapter instance and built once, using the display metrics of the first
	 * instance.
	 */
	private static LeadingMarginSpan indentSpan;
	private View headerView;
	/**
	 * Snapshot array; volatile so getCount and getView see the array most recently set.
	 */
	private volatile ChatMessage[] messages;

	MessageAdapter(MainActivity activity_, ImageDownloader downloader_,
	               List<ChatMessage> messageList, View headerView_) {

		activity = activity_;
		downloader = downloader_;
		Resources res = activity.getResources();
		// 4 dp in pixels, e.g. 8 px at density 2.0, applied on all four sides of each row.
		padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, res.getDisplayMetrics());
		textSize = res.getDimensionPixelSize(R.dimen.chatTextSize);
		linkColor = ContextCompat.getColor(activity , R.color.links);

		if (indentSpan == null)
			indentSpan = new LeadingMarginSpan.Standard(0, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					20, res.getDisplayMetrics())));

		if (headerView_ != null) {
			headerView = headerView_;
		} else {
			// A Space fills position 0 when no header is given, so position 0 always has a view.
			headerView = new Space(activity);
		}

		setMessages(messageList);
	}

	void setMessages(List<ChatMessage> newMessages) {
		// Replaces the message array under the adapter's lock
		synchronized (this) {
			messages = newMessages.toArray(new ChatMessage[newMessages.size()]);
		}
	}

	@Override
	public int getCount() {
		// One extra position for the header.
		return messages.length + 1;
	}

	@Override
	public Object getItem(int position) {
		// Shifted by one because position 0 is the header.
		return messages[position - 1];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return headerView;
		}
		// The header must never be reused as a message row, so a recycled header is replaced by a
		// new text view.
		if (convertView == null || convertView == headerView) {
			convertView = new MyTextView(activity, downloader);
			((MyTextView)convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			convertView.setPadding(padding, padding, padding, padding);
			((TextView)convertView).setLinkTextColor(linkColor);
			convertView.setOnLongClickListener(this);
		}

		ChatMessage msg = messages[position - 1];

		// Indent continuation lines of multiline messages
		SpannableString s = msg.message;
		// The same span object is attached at most once per message; a start of -1 means it is not
		// yet on this spannable.
		if (s.getSpanStart(indentSpan) == -1)
			s.setSpan(indentSpan, 0, s.length(), 0);

		try {
			((MyTextView) convertView).setText(s, TextView.BufferType.SPANNABLE);
		} catch (StringIndexOutOfBoundsException exc) {
			// ignore
		}
		((MyTextView)convertView).setTextColor(msg.color);
		return convertView;
	}

	@Override
	public boolean onLongClick(View view) {
		// Copies the visible text without spans; the long press is always consumed, and failures
		// go to warn.
		String text = ((TextView)view).getText().toString();
		try {
			ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) {
				cm.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.label_dialog_message), text));
			}
			activity.shortToast(R.string.message_copied);
		} catch (RuntimeException exc) {
			activity.warn(exc);
		}
		return true;
	}
}
