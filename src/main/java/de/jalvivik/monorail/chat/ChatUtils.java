package de.jalvivik.monorail.chat;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Patterns;

import de.jalvivik.monorail.UserInfo;
import de.jalvivik.monorail.Utils;
import de.jalvivik.widget.MyImageSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatUtils
{
	private static final StyleSpan usernameSpan = new StyleSpan(Typeface.BOLD);

	/**
	 * Split a string into at most max_tokens tokens separated by a hash sign
	 * ('#').  The last token holds the rest of the input, including any
	 * further delimiters.  Empty tokens are kept.
	 *
	 * @param input the string to split
	 * @param max_tokens the maximum number of tokens to extract
	 * @param cesu8_index index of a token to decode with Utils.fromCesu, or a
	 * negative value for none
	 * @return the list of tokens
	 */
	 static List<String> extract(String input, int max_tokens, int cesu8_index)
	 {
		return extract(input, max_tokens, cesu8_index, '#');
	 }

	/**
	 * Extract tokens from a string.
	 *
	 * @see #extract(String, int, int)
	 */
	 static List<String> extract(String input, int max_tokens, int cesu8_index, char delim)
	{
		List<String> result = new ArrayList<String>(max_tokens);

		int from = 0;
		int len = input.length();

		while (result.size() <= max_tokens && from <= len) {
			int to;

			// the last token takes the rest of the input
			if (result.size() < max_tokens - 1)
				to = input.indexOf(delim, from);
			else
				to = -1;

			if (to >= 0) {
				// record the found token; skip the delimiter
				result.add(input.substring(from, to));
				from = to + 1;
			}
			else {
				// no further delimiter: the rest of the input is the last token
				result.add(input.substring(from));
				from = len + 1;
			}
		}

		if (cesu8_index >= 0 && result.size() > cesu8_index) {
			String token = result.get(cesu8_index);
			result.set(cesu8_index, Utils.fromCesu(token));
		}

		return result;
	}

	/*
	 * Create a key for sorting user names the way humans would.
	 */
	public static String sortkey(String original)
	{
		// leading characters other than letters and digits are skipped;
		// umlauts and sharp s are mapped to plain letters

		original = original.toLowerCase();

		int len = original.length();
		StringBuilder result = new StringBuilder(len);
		boolean found_simple = false;

		for (int i = 0; i < len; i++) {
			char ch = original.charAt(i);

			switch (ch) {
			case '\u00e4': ch = 'a'; break;
			case '\u00f6': ch = 'o'; break;
			case '\u00fc': ch = 'u'; break;
			case '\u00df': ch = 's'; break;
			}

			if (found_simple) {
				result.append(ch);
			}
			else {
				if (ch >= 'a' && ch <= 'z'
				 || ch >= '0' && ch <= '9') {
					found_simple = true;
					result.append(ch);
				}
			}
		}

		// if the user name doesn't contain any letter or digit, sort it last
		if (result.length() == 0)
			return "zzzzzzzz";
		else
			return result.toString();
	}

	/**
	 * Render a chat line with the author's name in bold, web and e-mail links,
	 * and smileys as images if requested.
	 *
	 * @param tag 'c' or 'd' render the line as an action ("author does
	 * something"); any other value renders "author: line"
	 * @param smileys whether smileys should be shown as images
	 * @return the rendered line, with " \u0001 " sequences turned into line
	 * breaks
	 */
	static SpannableString renderChat(final String author,
					   final char tag,
					   String line,
					   boolean smileys,
					   UserInfo userInfo)
	{
		final boolean strip_emoticons = userInfo.hasFeature(524288);

		if (strip_emoticons)
			smileys = false;

		CharSequence text = linkify(line.replaceAll("( \u0001 )+", "\n"), smileys, userInfo);

		if (tag != 'c' && tag != 'd') {
			SpannableString prefix = new SpannableString(author + ": ");
			prefix.setSpan(usernameSpan, 0, author.length() + 1, 0);
			return concatSpannable(prefix, text);
		}

		// no space between the name and a following "s " or "'s " or "' "
		String separator =
			(!line.startsWith("s ")
			 && !line.startsWith("'s ")
			 && !line.startsWith("' ")) ? " " : "";

		SpannableString prefix = new SpannableString(author);
		prefix.setSpan(usernameSpan, 0, author.length(), 0);
		return concatSpannable(prefix, separator, text);
	}

	private static CharSequence linkify(String text, boolean emoticons, UserInfo userInfo)
	{
		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

		gatherLinks(links, text, Patterns.WEB_URL, new String[] { "http://", "https://" }, false);
		gatherLinks(links, text, Patterns.EMAIL_ADDRESS, new String[] { "mailto:" }, true);

		// remove overlapping links
		pruneOverlaps(links);

		SpannableString spanned = new SpannableString(text);

		for (LinkSpec link: links) {
			applyLink(link.url, link.start, link.end, spanned);
		}

		if (emoticons) {
			addSmileys(spanned, userInfo);
		}

		return spanned;
	}

	private static void addSmileys(SpannableString message, UserInfo userInfo)
	{
		Pattern p = userInfo.getSmileyPattern();

		if (p == null)
			return;

		Matcher m = p.matcher(message);

		while (m.find()) {
			int start = m.start();
			int end = m.end();

			// if there is already some span set skip it
			if (message.getSpans(start, end, Object.class).length != 0)
				continue;

			UserInfo.SmileyDefinition smiley = userInfo.getSmileyDefinition(m.group(1));

			if (smiley != null) {
				MyImageSpan span = new MyImageSpan(
					smiley.url(), smiley.width, smiley.height);
				message.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static void applyLink(String url, int start, int end, Spannable text)
	{
		text.setSpan(new URLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static void gatherLinks(ArrayList<LinkSpec> links, CharSequence

					s, Pattern pattern,
					String[] schemes, boolean email)
	{
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();

			if (!email && start != 0 && s.charAt(start - 1) == '@') {
				// part of an email address
				continue;
			} else {
			LinkSpec spec = new LinkSpec();
			String url = makeUrl(m.group(0), schemes);

			spec.url = url;
			spec.start = start;
			spec.end = end;

			links.add(spec);
			}
		}
	}

	private static String makeUrl(String url, String[] prefixes) {
		boolean hasPrefix = false;

		for (int i = 0; i < prefixes.length; i++) {
			if (url.regionMatches(true, 0, prefixes[i], 0,
					      prefixes[i].length())) {
				hasPrefix = true;

				// Fix capitalization if necessary
				if (!url.regionMatches(false, 0, prefixes[i], 0,
						       prefixes[i].length())) {
					url = prefixes[i] + url.substring(prefixes[i].length());
				}

				break;
			}
		}

		if (!hasPrefix) {
			url = prefixes[0] + url;
		}

		return url;
	}

	private static void pruneOverlaps(ArrayList<LinkSpec> links) {
		Collections.sort(links, new Comparator<LinkSpec>() {
				public final boolean equals(Object o) {
					return false;
				}

				public final int compare(LinkSpec a, LinkSpec b) {
					if (a.start < b.start) {
						return -1;
					}

					if (a.start > b.start) {
						return 1;
					}

					if (a.end < b.end) {
						return 1;
					}

					if (a.end > b.end) {
						return -1;
					}

					return 0;
				}
			});

		int len = links.size();
		int i = 0;

		while (i < len - 1) {
			LinkSpec a = links.get(i);
			LinkSpec b = links.get(i + 1);
			int remove = -1;

			if ((a.start <= b.start) && (a.end > b.start)) {
				if (b.end <= a.end) {
					remove = i + 1;
				}
				else if ((a.end - a.start) > (b.end - b.start)) {
					remove = i + 1;
				}
				else if ((a.end - a.start) < (b.end - b.start)) {
					remove = i;
				}

				if (remove != -1) {
					links.remove(remove);
					len--;
					continue;
				}
			}

			i++;
		}
	}

	static class LinkSpec {
		int start;
		int end;
		String url;
	}

	private static SpannableString concatSpannable(CharSequence... seqs)
	{
		switch (seqs.length) {
		case 0:
			return new SpannableString("");

		case 1:
			return new SpannableString(seqs[0]);

		default:
			{
				// spans only need to be copied if any input is Spanned
				boolean has_spans = false;

				for (CharSequence seq : seqs)
					if (seq instanceof Spanned) {
						has_spans = true;
						break;
					}

				StringBuilder sb = new StringBuilder();
				for (CharSequence seq : seqs)
					sb.append(seq);

				if (!has_spans)
					return new SpannableString(sb.toString());

				SpannableString result = new SpannableString(sb);

				int start = 0;
				for (CharSequence raw: seqs) {
					int len = raw.length();

					if (raw instanceof Spanned) {
						Spanned cur = (Spanned)raw;
						TextUtils.copySpansFrom(cur, 0, len, Object.class,
									result, start);
					}

					start += len;
				}

				return result;
			}
		}
	}
}
