package de.jalvivik.monorail;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.jalvivik.monorail.chat.ChatData;
import de.jalvivik.widget.ImageDownloader;
import de.jalvivik.widget.MyImageSpan;

/**
 * Part showing one chat, a room or a dialog: message list, status line and input field. The send
 * button, the IME send action and Enter all send the input through sendUserInput. A new part is
 * made each time the chat is shown; text typed but not sent is kept in the chat data meanwhile.
 */
abstract class ChatBasedPart<T extends ChatData> extends Part implements ImageDownloader,
		TextView.OnEditorActionListener, View.OnKeyListener, View.OnClickListener {

	/**
	 * Type of a plain text line. '0' is reserved for control data and 'c'/'d' show as an action;
	 * any other type is shown as "author: text".
	 */
	private static final String TYPE_TEXT = "a";

	/**
	 * One tag per part instance, so onDestroy cancels only this part's image loads.
	 */
	private final Object PICASSO_TAG = new Object();
	protected final T data;
	protected final ListView chatOutput;
	/**
	 * Set by the subclass, which also attaches it to chatOutput.
	 */
	protected MessageAdapter adapter;
	protected final EditText inputField;
	protected final TextView statusView;
	/**
	 * All callbacks posted here run on the main thread and are dropped in onDestroy.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param maxLength the most characters the input field takes
	 */
	ChatBasedPart(MainActivity activity, T data, int maxLength) {
		super(activity);
		this.data = data;
		setContentView(R.layout.part_chat);

		chatOutput = (ListView) findViewById(R.id.chatOutput);
		// Follows new lines while the last line is in view.
		chatOutput.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		statusView = (TextView) findViewById(R.id.chatStatus);
		inputField = (EditText) findViewById(R.id.chatInput);
		// This replaces any filters set in the layout. The limit counts chars, so a character
		// outside the BMP takes two.
		inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		// Restores text that an earlier part of this chat saved in onHide.
		if (data.unsentMessage != null)
			inputField.setText(data.unsentMessage);
		inputField.setOnEditorActionListener(this);
		inputField.setOnKeyListener(this);
		findViewById(R.id.chatSend).setOnClickListener(this);
	}

	@Override
	final boolean isWebReplacement() {
		return false;
	}

	@Override
	String internalName() {
		// Lowercased with the default locale.
		return data.name.toLowerCase();
	}

	T chatData() {
		return data;
	}

	void scrollToBottom() {
		// Does nothing before the subclass sets the adapter or while the list is empty.
		if (adapter != null && adapter.getCount() > 0)
			chatOutput.setSelection(adapter.getCount() - 1);
	}

	@Override
	void onHide() {
		// Saved on every hide, so an empty field saves an empty string.
		data.unsentMessage = inputField.getText().toString();
		super.onHide();
	}

	@Override
	void onDestroy() {
		// Before super, so no pending callback runs on a destroyed part.
		handler.removeCallbacksAndMessages(null);
		activity.picasso().cancelTag(PICASSO_TAG);
		super.onDestroy();
	}

	/**
	 * Sends the trimmed input as a plain line and clears the field; blank input is ignored.
	 */
	protected void sendText() {
		final String text = inputField.getText().toString().trim();
		if (text.length() == 0)
			return;

		// sendUserInput expects CESU-encoded text.
		sendUserInput(TYPE_TEXT, Utils.toCesu(text));
		// Cleared only after the text is handed over.
		inputField.setText("");
		data.unsentMessage = null;
	}

	/**
	 * @param type the line type, '0' for control data
	 * @param data the CESU-encoded text
	 */
	protected abstract void sendUserInput(String type, String data);

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			sendText();
			return true;
		}
		// Enter from a hardware keyboard sends once, on the down event.
		if (actionId == EditorInfo.IME_NULL && event != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				sendText();
			// Every other action of that key is consumed as well, so Enter never inserts a
			// newline.
			return true;
		}
		// Any other action is left to the default handling.
		return false;
	}

	/**
	 * Enter sends on the down event; its up event is consumed as well.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every other key passes through so typing works normally.
		if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER)
			return false;

		if (event.getAction() == KeyEvent.ACTION_DOWN)
			sendText();
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chatSend)
			sendText();
	}

	@Override
	public Drawable getDrawable(final MyImageSpan span) {
		// Loaded under this part's tag, so onDestroy can cancel the load.
		return spanImage(span, PICASSO_TAG);
	}
}
