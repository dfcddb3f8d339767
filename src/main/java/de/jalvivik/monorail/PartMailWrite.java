package de.jalvivik.monorail;

import android.os.Bundle;
import android.text.Selection;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import de.jalvivik.http.HttpClient;
import de.jalvivik.http.HttpParams;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.json.JSONObject;

import java.util.Map;
import java.util.Scanner;

/**
 * The part which represents the "mail write" dialog, i.e. the dialog where the user can create a new mail and send it.
 */
final class PartMailWrite extends Part {
	/** Level 0 - citation not available; no citation menu item. */
	private static final int CITATION_UNAVAILABLE = 0;
	/** Level 1 - citation available but not shown; show add citation. */
	private static final int CITATION_AVAILABLE = 1;
	/** Level 2 - citation added; show remove citation. */
	private static final int CITATION_ADDED = 2;
	/** URL parameters that require loading data from the server on start */
	private static final String[] serverOnlyParams =
			new String[] {"bmsg", "mmsg", "all", "id"};

	/** The last known list of recipients, used to detect whether the list was actually changed. */
	private String lastRecipients = "";

	/** The saved citation */
	private String savedCitation = null;

	/** The current state of the citation */
	private int citationState = CITATION_UNAVAILABLE;

	/** The parameters that were in the URL */
	private final Map<String, String> urlParams;
	/** The recipients text edit */
	private final MultiAutoCompleteTextView recipients;
	/** The message text edit*/
	private final EditText text;
	/** The View for VIP information */
	private final TextView vipInfo;
	/** The View for error messages */
	private final TextView errorRecipients;

	/**
	 * Create a new instance.
	 * @param activity the activity that owns this part.
	 * @param urlParams the parameters from the URL
	 */
	public PartMailWrite(MainActivity activity, Map<String,String> urlParams) {
		super(activity);
		this.urlParams = urlParams;

		setContentView(R.layout.part_mail_write);
		UserInfo info = activity.getUserInfo();

		recipients = (MultiAutoCompleteTextView) findViewById(R.id.recipients);
		recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		recipients.setAdapter(new ArrayAdapter<>(activity,
				android.R.layout.simple_dropdown_item_1line, info.getFriendsByName()));

		text = (EditText) findViewById(R.id.textEditor);

		vipInfo = (TextView) findViewById(R.id.vip_info);
		vipInfo.setMovementMethod(LinkMovementMethod.getInstance());

		errorRecipients = (TextView) findViewById(R.id.error_recipients);

		// if the recipients lose focus and their content changed, let the server check them
		recipients.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The comparison ignores case, so changing only letter case does not trigger a
				// server check; lastRecipients is the trimmed text, so added surrounding spaces do
				// trigger one.
				if (!hasFocus && !lastRecipients.equalsIgnoreCase(recipients.getText().toString())) {
					contactServer(HttpClient.HttpMethod.GET, false, false);
				}
			}
		});

		// "mailrecpt" is applied after "user", so it wins when both are given.
		String parm = urlParams.get("user");
		if (parm != null) setRecipients(parm);

		parm = urlParams.get("mailrecpt");
		if (parm != null) setRecipients(parm);

		parm = urlParams.get("ta");
		if (parm != null) text.setText(parm);
	}

	/** Implement Part.onStart(). Load data from the server if needed. */
	@Override
	void onStart() {
		boolean dataAvailable = false;
		for (String p : serverOnlyParams) {
			if (urlParams.containsKey(p)) {
				dataAvailable = true;
				break;
			}
		}
		// Only these parameters make a citation possible; the menu shows add-citation once
		// citationState is CITATION_AVAILABLE.
		if (urlParams.containsKey("re") || urlParams.containsKey("bmsg") || urlParams.containsKey("mmsg"))
			citationState = CITATION_AVAILABLE;

		// Without data-loading parameters, the server is still asked to check recipients that were
		// preset from the URL.
		if (dataAvailable)
			contactServer(HttpClient.HttpMethod.GET, true, false);
		else if (!"".equals(lastRecipients))
			contactServer(HttpClient.HttpMethod.GET, false, false);
	}

	/** set the 'to' recipients list */
	private void setRecipients(String list) {
		if (list == null) list = "";
		lastRecipients = list.trim();
		recipients.setText(lastRecipients);
	}

	/** Implement Part.subTitle(). @return the send mail title. */
	@Override
	String subTitle() {
		return getString(R.string.menuitem_send_mail);
	}

	// =========================================================================
	// MANAGE THE FRAGMENT STATE
	// =========================================================================

	@Override
	void onSaveInstanceState(Bundle outState) {
		Log.d("PartMailWrite", "onSaveInstanceState");
		outState.putString("recipients", recipients.getText().toString());
		outState.putString("text", text.getText().toString());
		outState.putInt("citation", citationState);
	}

	@Override
	void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			setRecipients(savedInstanceState.getString("recipients"));
			text.setText(savedInstanceState.getString("text"));
			// With no saved value, CITATION_AVAILABLE is assumed, which offers the add-citation
			// item.
			citationState = savedInstanceState.getInt("citation", CITATION_AVAILABLE);

			// Restored recipients are rechecked by the server so warnings and VIP info reappear.
			if (!"".equals(lastRecipients)) {
				contactServer(HttpClient.HttpMethod.GET, false, false);
			}
		}
	}

	/** show the message preview */
	private void showPreview() {
		HttpParams params = new HttpParams(
				"ta", text.getText(),
				"user", "1",
				"flags", "3344");
		activity.requestApi(true, HttpClient.HttpMethod.POST, "/api/wiki-preview", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				JSONObject j = result.getJSONObject("result");
				if (j != null && j.has("html"))
					activity.showPreview(j.getString("html"));
			}
		});
	}

	/**
	 * Contact the server. Depending on the METHOD, send the message, get citation, etc.
	 * After the response has been received, insert the citation into the text if that was
	 * requested.
	 *
	 * @param method the HTTP method to use (POST=send, GET=load citation, etc.)
	 * @param animate should a progress animation be shown
	 * @param insertCitation should we insert the citation after we receive it?
	 */
	private void contactServer(final HttpClient.HttpMethod method, boolean animate, final boolean insertCitation) {
		debug("contactServer: " + method);

		// Earlier recipient errors are cleared before every request; the response shows them again
		// if they still apply.
		errorRecipients.setText("");
		errorRecipients.setVisibility(View.GONE);

		HttpParams params = new HttpParams("api", 1);
		// Copies only the listed URL parameters that are present; the current recipients and the
		// citation flag are always sent, so every call both checks the recipients and refreshes
		// the citation.
		params.put(urlParams, "id", "all", "re", "p", "mmsg", "bmsg", "btp", "bt", "bl");
		if (method == HttpClient.HttpMethod.POST) {
			params.put("submit", 1);
			params.put("ta", text.getText());
		}
		params.put("citation", 1);	// always get the citation
		params.put("mailrecpt", recipients.getText());

		activity.requestApi(animate, method, "/mail/create", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				// A redirect takes precedence over everything else in the response; the form is
				// not updated.
				if (result.has("redirect")) {
					activity.mainDispatcher().dispatch(result.getString("redirect"));
					return;
				}

				JSONObject j = result.getJSONObject("result");
				if (j == null) return;

				// An html result replaces this part with a server-rendered page; the part state is
				// saved first so it can be restored later.
				if (j.has("html")) {
					activity.savePartState();
					activity.mainDispatcher().display(j, "/mail/create");
				} else {
					// update the form from the fields that came back
					JSONObject arg = j.getJSONObject("arg");
					if (arg != null && arg.has("mailrecpt")) {
						setRecipients(arg.optString("mailrecpt", ""));
					}

					String infoText = j.optString("vipinfo", "");
					if (!"".equals(infoText)) {
						vipInfo.setText(Utils.fromHtml(infoText, activity));
						vipInfo.setVisibility(View.VISIBLE);
					} else {
						vipInfo.setVisibility(View.GONE);
					}

					if (j.has("warnings")) {
						JSONObject jw = j.getJSONObject("warnings");
						if (jw.has("TO")) {
							errorRecipients.setText(Utils.fromHtml(jw.getString("TO"), activity));
							errorRecipients.setVisibility(View.VISIBLE);
						}
					}

					// Errors are applied after warnings, so an error text for TO replaces a
					// warning text for TO.
					if (j.has("errors")) {
						JSONObject errors = j.getJSONObject("errors");
						if (errors.has("TO")) {
							errorRecipients.setText(Utils.fromHtml(errors.getString("TO"), activity));
							errorRecipients.setVisibility(View.VISIBLE);
						}
					}

					// The citation is cached even when not inserted, so a later add-citation click
					// can use it without another request.
					if (j.has("citation"))
						savedCitation = j.optString("citation", "");
					if (insertCitation) {
						insertCitation(j.optString("citation", ""));
					}
				}
			}
		});
	}

	/** Insert the given text (raw citation) in the mail text at the top. */
	private void insertCitation(String blockQuote) {
		// An empty citation from the server means none exists, so the add-citation item is
		// withdrawn rather than offered again.
		if (blockQuote.length() == 0) {
			citationState = CITATION_UNAVAILABLE;
		} else {
			// remove an existing citation, then insert the new one
			removeCitation();
			// The citation goes first, separated by one blank line; removeCitation runs first so
			// repeated inserts don't stack quote blocks.
			text.setText(blockQuote + "\n\n" + text.getText());
			text.setSelection(text.getText().length());
			citationState = CITATION_ADDED;
		}
		// The menu is rebuilt so the add/remove citation item matches the new citationState.
		activity.invalidateOptionsMenu();
	}

	/** remove a previous citation */
	private void removeCitation() {
		citationState = CITATION_AVAILABLE;
		// Drops every line starting with '>' anywhere in the text, not only the leading quote
		// block, and the blank lines before the first kept line. Blank lines after that are kept,
		// and every kept line ends with '\n', so the text gains a trailing newline.
		Scanner scan = new Scanner(text.getText().toString());
		boolean tossing = true;
		final StringBuilder newText = new StringBuilder(text.getText().length());
		while(scan.hasNextLine()) {
			String line = scan.nextLine();
			int len = line.length();
			// ignore blank lines before the first line of real text
			if (tossing && len == 0) {
				continue;
			}
			// ignore quoted lines
			if (len > 0 && line.charAt(0) == '>')
				continue;
			// stop skipping blank lines once a non-empty line is found
			if (len > 0)
				tossing = false;
			newText.append(line).append('\n');
		}
		text.setText(newText.toString());
		text.setSelection(text.getText().length());
	}

	/** Called when the part is shown. Used to bring up the keyboard. */
	@Override
	void onShowFinished() {
		super.onShowFinished();
		// With recipients already filled in, the cursor goes to the end of the message so the user
		// can start writing.
		if (recipients.getText().length() > 0) {
			focusWithKeyboard(text);
			Selection.setSelection(text.getText(), text.length());
		} else {
			focusWithKeyboard(recipients);
		}
	}

	/** Implement Part.onPrepareOptionsMenu and add the menu options. @return always false. */
	@Override
	boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// In web view overlay mode only the send item is offered.
		if (!activity.uiHelper().isWebViewOverlay()) {
			if (citationState == CITATION_AVAILABLE) {
				item = menu.add(R.string.menuitem_add_citation);
				item.setIcon(R.drawable.ab_quote).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// A citation received earlier is reused; otherwise it is fetched with
						// insertion requested.
						if (savedCitation != null)
							insertCitation(savedCitation);
						else
							contactServer(HttpClient.HttpMethod.GET, true, true);
						return true;
					}
				});
				MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else if (citationState == CITATION_ADDED) {
				item = menu.add(R.string.menuitem_remove_citation);
				item.setIcon(R.drawable.ab_quote_remove).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						removeCitation();
						activity.invalidateOptionsMenu();
						return true;
					}
				});
				MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			item = menu.add(R.string.menuitem_preview);
			item.setIcon(R.drawable.ab_eye).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showPreview();
					return true;
				}
			});
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		item = menu.add(R.string.menuitem_submit);
		item.setIcon(R.drawable.ab_send).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				contactServer(HttpClient.HttpMethod.POST, true, false);
				return true;
			}
		});
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Returning false here is part of this Part's contract; items are added to the menu
		// directly.
		return false;
	}

	/** Implement Part.isWebReplacement(). @return always true. */
	@Override
	boolean isWebReplacement() {
		return true;
	}
}
