/*
 * Turns an HTML fragment into styled Android text, using the TagSoup SAX parser with this object
 * as its handler. The static parse method pairs the input with a shared reader, and the instance
 * parse() then feeds it through while the tag callbacks build a SpannableStringBuilder. Opening
 * tags drop zero-width marker objects into the text. Closing tags find the matching marker, read
 * its start and replace it with a style, color or click span over the text added since. Links are
 * recorded along the way so getMainLink can pick one, and all use of the shared reader is
 * serialized on one lock.
 */
package de.jalvivik.monorail;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;

import de.jalvivik.widget.MyImageSpan;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HtmlParser implements ContentHandler {

	/**
	 * One reader is shared by every instance; it is created on demand, dropped by free and guarded
	 * by LOCK.
	 */
	private static XMLReader parser;
	private static final Object LOCK = new Object();

	private final SpannableStringBuilder builder;
	private final String source;
	private final XMLReader reader;
	private final float density;
	private final MainActivity activity;

	/**
	 * Counts only anchors that have a non-empty href.
	 */
	private int numberOfLinks;
	private String mainLink;
	private String firstLink;

	/**
	 * Set when a div ends or a newsexcerpt link closes, so the next text starts on a fresh line.
	 */
	private boolean addNewLine;

	private HtmlParser(MainActivity activity, String source, XMLReader reader, float density) {
		builder = new SpannableStringBuilder();
		addNewLine = false;
		this.source = source;
		this.reader = reader;
		this.density = density;
		this.activity = activity;
		numberOfLinks = 0;
	}

	/**
	 * Each instance keeps the reader it gets here, so free affects only later calls.
	 */
	public static HtmlParser parse(String html, MainActivity activity, float density) {
		synchronized (LOCK) {
			if (parser == null) {
				parser = new Parser();
			}
			return new HtmlParser(activity, html, parser, density);
		}
	}

	public static void free() {
		synchronized (LOCK) {
			parser = null;
		}
	}

	/**
	 * The first link with class newsexcerpt or main wins. Otherwise the result is the single link
	 * if exactly one was seen, so two plain links give null.
	 */
	public String getMainLink() {
		if (mainLink != null) {
			return mainLink;
		}
		if (numberOfLinks == 1) {
			return firstLink;
		}
		return null;
	}

	/**
	 * Class lists are split on single spaces, so "big main" matches "main".
	 */
	private boolean hasClass(String name, String... classes) {
		if ((name != null) && !name.isEmpty()) {
			for (String part : name.split(" ")) {
				for (String cls : classes) {
					if (part.equals(cls)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Parsing holds the lock because the reader and its content handler are shared. IO or SAX
	 * errors are rethrown as unchecked exceptions.
	 */
	Spanned parse() {
		synchronized (LOCK) {
			reader.setContentHandler(this);
			try {
				reader.parse(new InputSource(new StringReader(source)));
			} catch (IOException | SAXException tr) {
				throw new RuntimeException(tr);
			}
		}
		return builder;
	}

	private void startTag(String localName, Attributes atts) {
		if (localName.equalsIgnoreCase("p")) {
			addParagraph();
		} else if (localName.equalsIgnoreCase("div")) {
			addDiv(atts);
		} else if (localName.equalsIgnoreCase("br")) {
			builder.append('\n');
		} else if (localName.equalsIgnoreCase("img")) {
			addImage(atts);
		} else if (localName.equalsIgnoreCase("a")) {
			String href = atts.getValue("", "href");
			String cls = atts.getValue("", "class");
			if ((href != null) && !href.isEmpty()) {
				// Remember main link
				if (hasClass(cls, "newsexcerpt")) {
					if (mainLink == null) {
						mainLink = href;
					}
					// A newsexcerpt link starts on its own line; passing null to addDiv adds the
					// break without a color marker.
					addDiv(null);
				} else if (hasClass(cls, "main")) {
					if (mainLink == null) {
						mainLink = href;
					}
				}
				if (firstLink == null) {
					firstLink = href;
				}
				numberOfLinks++;
			}
			// A marker is pushed even for a link without an href; endLink then removes it without
			// making a span.
			start(new Link(href, cls));
		} else if (localName.equalsIgnoreCase("b")) {
			// These marker codes pair with endTag: 0 bold, 1 italic, 2 small, 3 superscript, 4
			// subscript.
			start(new Marker(0));
		} else if (localName.equalsIgnoreCase("em") || localName.equalsIgnoreCase("i")) {
			start(new Marker(1));
		} else if (localName.equalsIgnoreCase("small")) {
			start(new Marker(2));
		} else if (localName.equalsIgnoreCase("sup")) {
			start(new Marker(3));
		} else if (localName.equalsIgnoreCase("sub")) {
			start(new Marker(4));
		}
	}

	private void endTag(String localName) {
		if (localName.equalsIgnoreCase("p")) {
			addParagraph();
		} else if (localName.equalsIgnoreCase("div")) {
			// The line break is deferred until more text arrives, so a div at the very end adds no
			// trailing newline.
			addNewLine = true;
			endDiv();
		} else if (localName.equalsIgnoreCase("a")) {
			endLink();
		} else if (localName.equalsIgnoreCase("b")) {
			end(0, new StyleSpan(Typeface.BOLD));
		} else if (localName.equalsIgnoreCase("em") || localName.equalsIgnoreCase("i")) {
			end(1, new StyleSpan(Typeface.ITALIC));
		} else if (localName.equalsIgnoreCase("small")) {
			end(2, new RelativeSizeSpan(0.8f));
		} else if (localName.equalsIgnoreCase("sup")) {
			end(3, new SuperscriptSpan());
		} else if (localName.equalsIgnoreCase("sub")) {
			end(4, new SubscriptSpan());
		}
	}

	private void conditionalNewLine() {
		if (addNewLine) {
			addNewLine = false;
			int length = builder.length();
			if (length < 1) {
				return;
			}
			if (builder.charAt(length - 1) != '\n') {
				builder.append('\n');
			}
		}
	}

	/**
	 * Takes the last span returned as the most recently opened one of that class, or null when
	 * none is open.
	 */
	private Object lastMarker(Class<?> type) {
		Object[] spans = builder.getSpans(0, builder.length(), type);
		if (spans.length == 0) {
			return null;
		}
		return spans[spans.length - 1];
	}

	/**
	 * Searches from the back for the newest marker with the given code, so nested tags of
	 * different kinds close independently.
	 */
	private Object lastMarker(int type) {
		Marker[] spans = builder.getSpans(0, builder.length(), Marker.class);
		int length = spans.length;
		if (length == 0) {
			return null;
		}
		while (--length >= 0) {
			if (spans[length].type == type) {
				return spans[length];
			}
		}
		return null;
	}

	private void start(Object tag) {
		int length = builder.length();
		// A zero-width mark-mark span stays at the tag's start while text is appended, giving the
		// start offset when the tag closes.
		builder.setSpan(tag, length, length, Spanned.SPAN_MARK_MARK);
	}

	/**
	 * An unmatched closing tag is ignored, and an empty range gets no span.
	 */
	private void end(int type, Object span) {
		int end = builder.length();
		Object tag = lastMarker(type);
		if (tag != null) {
			int start = builder.getSpanStart(tag);
			builder.removeSpan(tag);
			if ((start != end) && (start != -1)) {
				builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Ensures the text ends in a blank line: "abc" becomes "abc\n\n" and "abc\n" gets one more
	 * newline. Empty text, or text already ending in two newlines, is left alone. It also cancels
	 * any pending conditional newline.
	 */
	private void addParagraph() {
		addNewLine = false;
		int length = builder.length();
		if (length < 1) {
			return;
		}
		if (builder.charAt(length - 1) == '\n') {
			if ((length >= 2) && (builder.charAt(length - 2) == '\n')) {
				return;
			}
			builder.append('\n');
		} else if (length != 0) {
			builder.append("\n\n");
		}
	}

	private void addDiv(Attributes atts) {
		addNewLine = false;
		int length = builder.length();
		if ((length >= 1) && (builder.charAt(length - 1) != '\n')) {
			builder.append('\n');
		}
		// Every div tag gets a marker, so a plain div nested in a comments div closes its own.
		if (atts != null) {
			// Only divs with class comments get gray. All others carry a transparent marker that
			// endDiv removes without coloring.
			int color = "comments".equals(atts.getValue("", "class")) ? Color.GRAY : Color.TRANSPARENT;
			length = builder.length();
			builder.setSpan(new ColoredDiv(color), length, length, Spanned.SPAN_MARK_MARK);
		}
	}

	private void endDiv() {
		int end = builder.length();
		ColoredDiv color = (ColoredDiv) lastMarker(ColoredDiv.class);
		if (color != null) {
			int start = builder.getSpanStart(color);
			builder.removeSpan(color);
			if ((start != end) && (start != -1) && (color.color != Color.TRANSPARENT)) {
				builder.setSpan(new ForegroundColorSpan(color.color), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private void addImage(Attributes atts) {
		// Each image becomes the object replacement character followed by a space. If width or
		// height is missing or not a number, parseInt throws, the bug is reported and the
		// placeholder stays without an image span.
		String src = MonoApplication.fullUrl(atts.getValue("", "src"));
		final char placeHolderChar = '\ufffc'; // Object replacement character;
		int place = builder.length();
		builder.append(placeHolderChar);
		try {
			int width = Integer.parseInt(atts.getValue("", "width"));
			int height = Integer.parseInt(atts.getValue("", "height"));
			MyImageSpan span = new MyImageSpan(src, width, height, density);
			builder.setSpan(span, place, place + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (NumberFormatException ex) {
			MonoApplication.reportBug("Missing width or height for image: " + source);
		}
		builder.append(' ');
	}

	private void endLink() {
		int end = builder.length();
		Link link = (Link) lastMarker(Link.class);
		if (link != null) {
			int start = builder.getSpanStart(link);
			builder.removeSpan(link);
			if ((start != end) && (start != -1) && (link.href != null)) {
				// Links with class newsexcerpt, hl or hlblock keep the surrounding text color; all
				// others are drawn in the link color.
				boolean keepTextColor = hasClass(link.cls, "newsexcerpt", "hl", "hlblock");
				builder.setSpan(new URLSpan(activity, link.href, !keepTextColor), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (hasClass(link.cls, "newsexcerpt")) {
					addNewLine = true;
				}
			}
		}
	}

	//
	// ContentHandler interface
	//

	@Override
	public void endDocument() throws SAXException {
		return;
	}

	@Override
	public void endElement(String ns, String localName, String qName)
			throws SAXException {
		endTag(localName);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		return;
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		return;
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		return;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		return;
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		return;
	}

	@Override
	public void startDocument() throws SAXException {
		return;
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts)
			throws SAXException {
		startTag(localName, atts);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		return;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Collapses whitespace: each run of spaces and newlines becomes one space. That space is
		// dropped if it follows a space or newline already in the text, or comes at the very
		// start. For example, "  a \n b" added to empty text gives "a b". Other characters pass
		// through unchanged.
		StringBuilder processed = new StringBuilder();
		for (int r = 0; r < length; r++) {
			char c = ch[r + start];
			if ((c == ' ') || (c == '\n')) {
				char lc;
				int len = processed.length();
				if (len == 0) {
					lc = builder.length() == 0 ? '\n' : builder.charAt(builder.length() - 1);
				} else {
					lc = processed.charAt(len - 1);
				}
				if ((lc == ' ') || (lc == '\n')) {
					continue;
				}
				c = ' ';
			}
			processed.append(c);
		}
		// The pending newline is added before this chunk, even when the chunk collapsed to
		// nothing.
		conditionalNewLine();
		builder.append(processed);
	}

	//
	// Helper types
	//

	private static class Link {

		final String href;
		final String cls;

		Link(String href, String cls) {
			this.href = href;
			this.cls = cls;
		}

	}

	private static class Marker {

		final int type;

		Marker(int type) {
			this.type = type;
		}

	}

	private static class ColoredDiv {

		final int color;

		ColoredDiv(int color) {
			this.color = color;
		}

	}

	/**
	 * Holds the activity weakly so the text does not keep it alive; a click after the activity is
	 * gone does nothing.
	 */
	private static class URLSpan extends ClickableSpan {

		final String url;
		final boolean colored;
		final WeakReference<MainActivity> activity;

		URLSpan(MainActivity activity, String url, boolean colored) {
			this.url = url;
			this.colored = colored;
			this.activity = new WeakReference<>(activity);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			if (colored) {
				ds.setColor(ds.linkColor);
			}
		}

		@Override
		public void onClick(View widget) {
			MainActivity activity = this.activity.get();
			if (activity != null) {
				activity.dispatchToUrl(url);
			}
		}

	}

}
