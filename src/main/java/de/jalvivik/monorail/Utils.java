/*
 * Static helpers for an Android app: typed reads with fallbacks from string maps, bundles and
 * preferences; text conversions between a byte-valued multi-byte form, hex, URL encoding and HTML
 * entities; and opening URIs in other apps. dispatchToOS uses intentsForUri to build per-app view
 * intents, then starts one directly or through a chooser. showConfirmation and cancelHelper share
 * one convention: an action is a Runnable or a JsResult, and the string "nocancel" stands for no
 * cancel action. The fromHtml overloads send link clicks to a UrlClickListener, while
 * StaticHandler and flushStackLocalLeaks work on Looper message queues.
 */
package de.jalvivik.monorail;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;

import androidx.appcompat.app.AlertDialog;

import de.jalvivik.json.JSONArray;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

public final class Utils {
	/**
	 * Returns defvalue when the tag is absent or its value does not parse as a base-10 int. A null
	 * value counts as not parsing, since parseInt(null) throws NumberFormatException: "42" gives
	 * 42, "4x" gives defvalue.
	 */
	public static int getInt(Map<String, String> m, String tag, int defvalue) {
		if (m.containsKey(tag)) {
			String s = m.get(tag);
			try {
				return Integer.parseInt(s, 10);
			} catch (NumberFormatException e) {
				return defvalue;
			}
		} else 
			return defvalue;
	}
	
	/**
	 * Same rules as the Map version; a non-String value under the tag comes back from getString as
	 * null and so also yields defvalue.
	 */
	public static int getInt(Bundle r, String tag, int defvalue) {
		if (r.containsKey(tag)) {
			String s = r.getString(tag);
			try {
				return Integer.parseInt(s, 10);
			} catch (NumberFormatException e) {
				return defvalue;
			}
		} else 
			return defvalue;
	}

	/**
	 * Long counterpart of getInt, so "9000000000" parses here though it does not fit an int.
	 */
	public static long getLong(Map<String, String> m, String tag, long defvalue) {
		if (m.containsKey(tag)) {
			String s = m.get(tag);
			try {
				return Long.parseLong(s, 10);
			} catch (NumberFormatException e) {
				return defvalue;
			}
		} else 
			return defvalue;
	}

	public static long getLong(Bundle r, String tag, long defvalue) {
		if (r.containsKey(tag)) {
			String s = r.getString(tag);
			try {
				return Long.parseLong(s, 10);
			} catch (NumberFormatException e) {
				return defvalue;
			}
		} else 
			return defvalue;
	}

	/**
	 * Only null falls back to the default; an empty string is returned as it is.
	 */
	public static String getString(Bundle r, String tag, String defvalue) {
		String s = r.getString(tag);
		return (s != null) ? s : defvalue;
	}

	/**
	 * A key mapped to null and a missing key both give defvalue.
	 */
	public static String getString(Map<String, String> m, String tag, String defvalue) {
		String s = m.get(tag);
		return (s != null) ? s : defvalue;
	}

	/**
	 * Expects a non-null array, since size() is called on it first; toList is the variant that
	 * accepts null.
	 */
	public static String[] toStringArray(JSONArray a) {
		int size = a.size();
		String []res = new String[size];
		for (int i=0; i<size; ++i)
			res[i] = a.getString(i);
		return res;
	}
	
	/**
	 * A null array yields an empty, modifiable list rather than null.
	 */
	public static List<String> toList(JSONArray a)
	{
		if (a == null)
			return new ArrayList<String>(0);
		int size = a.size();
		List<String> l = new ArrayList<String>(size);
		for (int i=0; i<size; ++i)
			l.add(a.getString(i));
		return l;
	}
		
	/**
	 * The delimiter goes only between elements, so 1, 2, 3 with ", " gives "1, 2, 3" and an empty
	 * iterator gives "".
	 */
	public static String join(Iterator<?> iter, String delim)
	{
		StringBuilder sb = new StringBuilder();
		while (iter.hasNext()) {
			sb.append(iter.next());
			if (iter.hasNext())
				sb.append(delim);	
		}
		return sb.toString();	
	}
	
	/**
	 * Reads a set stored by putStringSet as one space-separated string. Any exception from
	 * getString, such as a value of another type under the key, leaves data empty and gives an
	 * empty set; repeated words collapse into one entry.
	 */
	public static Set<String> getStringSet(SharedPreferences p, String param) {
		Set<String> set = new HashSet<String>();
		String data = "";
		try {
			data = p.getString(param, "");
		} catch (Exception e) {}
		StringTokenizer tk = new StringTokenizer(data, " ");
		while (tk.hasMoreTokens())
			set.add(tk.nextToken());
		return set;
	}
	
	/**
	 * Elements must not contain spaces, since getStringSet splits on them. Each element is
	 * followed by a space, so {"a","b"} is stored as "a b " in set iteration order, and the
	 * trailing space vanishes on reading.
	 */
	public static void putStringSet(SharedPreferences.Editor edit, String param, Set<String> set) {
		StringBuilder buf = new StringBuilder(set.size() * 50);
		for (String s : set)
			buf.append(s).append(' ');
		edit.putString(param, buf.toString());
	}
	
	/**
	 * True when at least one activity accepts a bare Intent with this action as a default match;
	 * any throwable counts as unavailable.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		try {
			final PackageManager packageManager = context.getPackageManager();
			if (packageManager == null)
				return false;
			Intent intent = new Intent(action);
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return list.size() > 0;
		} catch (Throwable t) {
			return false;
		}
	}	

    /**
     * Checks the permission for the application's own package through the shared MonoApplication
     * instance; a missing package manager or any throwable, including an unset instance, gives
     * false.
     */
    public static boolean checkPermission(String permission) {
        try {
            final MonoApplication a = MonoApplication.instance;
            final PackageManager packageManager = a.getPackageManager();
            if (packageManager == null)
                return false;
            return packageManager.checkPermission(permission, a.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {}
        return false;
    }

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * The external cache is used only when external storage reports mounted; otherwise the
     * internal cache directory.
     */
    public static File preferredCacheDir(final Context context) {
        return isExternalStorageWritable() ? context.getExternalCacheDir() : context.getCacheDir();
    }

	/**
	 * Runs the cancel action of showConfirmation: a Runnable is run and a JsResult is cancelled,
	 * while null, "nocancel" or any other type does nothing.
	 */
	private static void cancelHelper(Object cancel) {
		if (cancel != null && !"nocancel".equals(cancel)) 
			if (cancel instanceof Runnable) 
				((Runnable)cancel).run();
			else if (cancel instanceof JsResult) 
				((JsResult)cancel).cancel();
	}
	
	/**
	 * confirm and cancel may each be a Runnable or a JsResult; other types are ignored. The
	 * message "delete" selects the built-in delete text and button label, any other message is
	 * shown verbatim, and cancel equal to "nocancel" removes the negative button.
	 */
	public static void showConfirmation(Context context, String message, final Object confirm, final Object cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.confirmation);
		if ("delete".equals(message)) 
			builder.setMessage(R.string.delete_confirmation);
		else
			builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("delete".equals(message) ? R.string.delete : android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (confirm instanceof Runnable)
					((Runnable)confirm).run();
				else if (confirm instanceof JsResult) 
					((JsResult)confirm).confirm();
			}
		});
		if (!"nocancel".equals(cancel)) {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cancelHelper(cancel);
				}
			});
		} 
		// Back cancels the dialog too, so the cancel action runs here, once.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				cancelHelper(cancel);	
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                // Every key goes on to the dialog: Back cancels it, which runs the cancel action
                // through the cancel listener, and a keyboard reaches the buttons.
                return false;
            }
        });
		builder.create();		
		builder.show();
	}

    /**
     * Any keyboard type other than 12-key or none counts, so an undefined keyboard type also
     * reports true.
     */
    public static boolean hasHardwareKeyboard(Context context) {
        Configuration c = context.getResources().getConfiguration();
        return c.keyboard != Configuration.KEYBOARD_12KEY && c.keyboard != Configuration.KEYBOARD_NOKEYS;
    }
    
    /* Returns 0 when offline, 1 for mobile and 2 for wifi-like connections. */
    public static int networkStatus(Context context) {
    	// Without a connectivity service the device is treated as offline.
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (cm == null)
    		return 0;
    	try {
    		NetworkInfo ni = cm.getActiveNetworkInfo();
    		if (ni == null || !ni.isConnected())
    			return 0;
    		// WiMAX and Ethernet are grouped with Wi-Fi as 2; every other connected type gives 1.
    		switch (ni.getType()) {
    			case ConnectivityManager.TYPE_WIMAX:
    			case ConnectivityManager.TYPE_WIFI:
    			case ConnectivityManager.TYPE_ETHERNET:
    				return 2;
    			default:
    				return 1;
    		}
    	} catch (SecurityException e) {
    		// When reading the network state is not permitted, the connection is taken as mobile
    		// rather than offline.
    		return 1;
    	}
    }
    
    /**
     * Width in density-independent pixels, truncated: 1080 px at density 2.625 gives 411.
     */
    public static int screenWidth(Context context) {
    	final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    	return (int)(metrics.widthPixels / metrics.density);
    }
    
    public static String fromCesu(String s) {
		final int len = s.length();
		final StringBuilder ret= new StringBuilder(len);
		try {
			int i=0;
			while (i < len) {
				// Masking with 0xff ignores any high byte in the input chars.
				int c = s.charAt(i++) & 0xff;
				switch (c >> 4) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7: 
						break;
					case 12:
					case 13:
						c = (c & 0x1f) << 6 | (s.charAt(i++) & 0x3f);
						break;
					case 14:
						c = (c & 0xf) << 12 | (s.charAt(i++) & 0x3f) << 6;
						c |= (s.charAt(i++) & 0x3f);
						break;
				}
				// \1 is kept although it is a control char. Whitespace, including tab and newline,
				// and 0xA0 become a plain space; other chars below 0x20 and 0x7F to 0x9F are
				// dropped.
				if (c == '\1')
					ret.append((char)c);
				else if (Character.isWhitespace((char)c) || c == '\240') 
					ret.append(' ');
				else if (c < 0 || c >= '\177' && c < '\240' || c < '\40') 
					;
				else
					ret.append((char) c);
			}
		} catch (Exception e) {}
		// A multi-byte sequence cut off at the end makes charAt throw; the catch keeps what was
		// decoded before it, so only the partial sequence is lost.
		return ret.toString();
	}
    
    /**
     * Encodes each UTF-16 unit by itself into one, two or three byte-valued chars, so a surrogate
     * pair becomes two three-char groups; chars below 0x20 are dropped. 'é' (0xE9) gives 0xC3
     * 0xA9, which fromCesu turns back into 0xE9.
     */
    public static String toCesu(String s) {
		final int o = 127;
		final int len = s.length();

		if (len > 6) {	// Do we have too many uppercase characters here?
			int total = 0, up = 0;	
			int i = -1;
			while (++i < len) {
				char c = s.charAt(i);
				if (Character.isLowerCase(c))
					++total;
				else if (Character.isUpperCase(c)) {
					++total;
					++up;
				}
			}
			// Only letters count toward total: "HELLO WORLD" has 10 letters, all uppercase, and 10
			// > 10 / 2, so the whole string is lowercased before encoding.
			if (up > total / 2)
				s = s.toLowerCase();
		}
		final StringBuilder ret = new StringBuilder(len * 2);
		int i = -1;
		while (++i < len) {
			char c = s.charAt(i);
			if (c < 0x20)
				;
			else if (c <= o)
				ret.append((char)(c & o));
			else if (c > 0x7ff) {
				// Three-char form: 0x20AC gives 0xE2 0x82 0xAC.
				ret.append((char)(0xe0 | ((c >> 12) & 0xf)));
				ret.append((char)(0x80 | ((c >> 6) & 0x3f)));
				ret.append((char)(0x80 | ((c) & 0x3f)));
			}
			else {
				ret.append((char)(0xc0 | ((c >> 6) & 0x1f)));
				ret.append((char)(0x80 | ((c) & 0x3f)));
			}
		}
		return ret.toString();
    }
 
    /**
     * Reads two hex digits per char: "41" gives "A". A trailing odd digit is ignored and a non-hex
     * pair throws NumberFormatException.
     */
    public static String fromHex(String data)
    {
    	StringBuilder res = new StringBuilder(data.length() / 2);
    	for (int i=0; i<data.length() / 2; ++i) 
    		res.append((char)Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16));
    	return res.toString();
    }

    /**
     * Writes only the low byte of each char, so "é" gives "e9" and fromHex reverses this only for
     * chars up to 0xFF.
     */
    public static String toHex(String data)
    {
    	StringBuilder res = new StringBuilder(data.length() * 2);
    	for (int i=0; i<data.length(); ++i) {
    		String s = Integer.toHexString(((int)data.charAt(i)) & 255);
    		// Pads single-digit values: '\n' yields "a", stored as "0a".
    		while (s.length() < 2)
    			s = "0" + s;
    		res.append(s);
    	}
    	return res.toString();
    }
	
	/**
	 * Current Unix time in whole seconds, cast to int.
	 */
	public static int time() {
		return (int)(System.currentTimeMillis() / 1000L);
	}

	/**
	 * Builds one ACTION_VIEW intent per viewing app, pinned to its package and tagged with this
	 * app's package name, skipping entries from this app's own package. The returned list is never
	 * empty.
	 */
	private static List<Intent> intentsForUri(Context context, Uri uri) {
		
		/* Common intent: */
		final Intent commonIntent = new Intent(Intent.ACTION_VIEW, uri);
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(commonIntent, 0);

		final List<Intent> targetedShareIntents = new ArrayList<Intent>();
		boolean internal = false;
		for (ResolveInfo resInfo : list) {
			final String packageName = resInfo.activityInfo.packageName;
			if (packageName == null)
				continue;
			if ("de.jalvivik.monorail".equals(packageName)) {
				internal = true;
				continue;
			}
			final Intent targetedShareIntent = new Intent(Intent.ACTION_VIEW, uri);
			targetedShareIntent.setPackage(packageName);
			targetedShareIntent.putExtra("com.android.browser.application_id", context.getPackageName());
			targetedShareIntents.add(targetedShareIntent);
		}

		// When this app was the only viewer of an http or https URI, handlers of a fixed https
		// address serve as browsers instead, each pointed at the original URI.
		if (internal && targetedShareIntents.isEmpty() && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {

			/* No? ok, we at least try to find a browser without our package name in the list: */
			final List<ResolveInfo> publicList = packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example")), 0);
			for (ResolveInfo resInfo : publicList) {
				final String packageName = resInfo.activityInfo.packageName;
				final Intent targetedShareIntent = new Intent(Intent.ACTION_VIEW);
				targetedShareIntent.setData(uri);
				targetedShareIntent.setPackage(packageName);
				targetedShareIntent.putExtra("com.android.browser.application_id", context.getPackageName());
				targetedShareIntents.add(targetedShareIntent);
			}

		}

		if (targetedShareIntents.isEmpty()) {

			/* Nothing found: fall back to a plain view intent in a new task: */
			Intent snd = new Intent(Intent.ACTION_VIEW, uri);
			snd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			targetedShareIntents.add(snd);
		}
		return targetedShareIntents;
	}

	private static void debug(String s) {
	}

	/**
	 * Accepts a Uri or a String to parse; null, other types or a string Uri.parse rejects do
	 * nothing.
	 */
	public static void dispatchToOS(final Context context, Object obj) {
		
		/* Collect URI: */
		Uri uri = null;
		if (obj instanceof Uri)
			uri = (Uri)obj;
		else if (obj instanceof String) {
			try {
				uri = Uri.parse((String)obj);
			} catch (java.lang.IllegalArgumentException e) {
				Utils.debug("uri parsing error: " + e);
				return;
			}
		}
		if (uri == null)
			return;

		Utils.debug("dispatchToOS: " + uri);

		/* Find all intents for a given URI: */
		final List<Intent> list = intentsForUri(context, uri);
		if (list.isEmpty())
			return;

		/* Open chooser or start Activity directly: */
		Intent intent = list.remove(0);

		/* Actually more than one possibility? */
		if (!list.isEmpty()) {
			// With several targets the first becomes the chooser's main intent and the rest are
			// offered as initial intents; a single target is started directly.
			intent = Intent.createChooser(intent, context.getString(R.string.choose_intent));
			intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toArray(new Parcelable[]{}));
		}

		/* Setting some flags: */
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		/* Start configured activity. */
		intent.putExtra("com.android.browser.application_id", context.getPackageName());

		// If no activity handles the final intent, the failure is swallowed and nothing opens.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {}
	}

	public static String substringAfter(String haystack, String needle) {
		int i = haystack.indexOf(needle);
		// Returns what follows the first match of the whole needle; "" when the needle is absent.
		return (i != -1) ? haystack.substring(i + needle.length()) : "";
	}

	/**
	 * Form-style encoding in ISO-8859-15, so "a b&c" gives "a+b%26c"; if the charset is
	 * unsupported the input comes back unchanged.
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "ISO-8859-15");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Inverse of urlEncode with the same charset: "a+b%26c" gives "a b&c".
	 */
	public static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "ISO-8859-15");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
    /**
     * Copies text up to the first '&' unchanged, then resolves each reference ending at the
     * delimiter. An '&' with no later delimiter, or with another '&' before it, is written
     * literally, so "&&amp;" gives "&&". Decimal and hex numeric references and the names quot,
     * amp, lt, gt and apos are decoded; any other name is copied back as "&name;", so "&nbsp;"
     * stays.
     */
    private static String entityString(String entity, char delimiter) {
        int amp = entity.indexOf('&');
        if (amp < 0)
            return entity;
        int len = entity.length();
        StringWriter buf = new StringWriter((int)(len * 1.1));
        buf.write(entity, 0, amp);
        char ch;
        for (int pos = amp; pos < len; ++pos) {
            ch = entity.charAt(pos);
            if (ch == '&') {
                int idx = entity.indexOf(delimiter, pos + 1);
                if (idx == -1)
                    buf.write(ch);
                else {
                    int idx2 = entity.indexOf('&', pos + 1);
                    if (idx2 != -1 && idx2 < idx)
                        buf.write(ch);
                    else {
                        String name = entity.substring(pos + 1, idx);
                        int code = -1;
                        int len2 = name.length();
                        if (len2 > 0) {
                            if (name.charAt(0) == '#') {
                                if (len2 > 1) {
                                    char ch2 = name.charAt(1);                                    
                                    try {
                                    	if (ch2 == 'X' || ch2 == 'x') 
                                            code = Integer.parseInt(name.substring(2), 16);
                                    	else 
                                    	    code = Integer.parseInt(name.substring(1), 10);                               	
                                        // Numeric references above 0xFFFF are rejected because the
                                        // result is written as a single char; "&#233;" and
                                        // "&#xE9;" both give 0xE9.
                                        if (code > 0xffff)
                                            code = -1;
                                    } catch (NumberFormatException e) {
                                        code = -1;
                                    }
                                }
                            } else {
                                if (name.equals("quot"))
                                    code = 0x22;
                                else if (name.equals("amp"))
                                    code = 0x26;
                                else if (name.equals("lt"))
                                    code = 0x3c;
                                else if (name.equals("gt"))
                                    code = 0x3e;
                                else if (name.equals("apos"))
                                    code = ('\'');
                            }
                        }
                        if (code == -1) {
                            buf.write('&');
                            buf.write(name);
                            buf.write(';');
                            // Jumping to the delimiter lets the loop's increment resume after it,
                            // so the reference's chars are not copied a second time.
                            pos = idx;
                        } else {
                            buf.write((char)code);
                            pos = idx;
                        }
                    }
                }
            } else
                buf.write(ch);
        }
        return buf.toString();
    }

	/**
	 * "a &lt; b" gives "a < b".
	 */
	public static String htmlDecode(String s) {
		return entityString(s, ';');
	}
	
	
	/**
	 * Splits ';'-separated key=value pairs and URL-decodes both sides: "a=1;b" gives a mapped to
	 * "1" and b mapped to null. A pair with more than one '=' is skipped, as is "=" alone, since
	 * splitting it gives no parts; a later duplicate key replaces the earlier value.
	 */
	public static Map<String, String> urlParameters(String data) {
		final Map<String, String> ret = new HashMap<String, String>();
	    final Scanner sc = new Scanner(data);
	    sc.useDelimiter(";");
	    while (sc.hasNext()) {
	    	final String[] parts = sc.next().split("=");
	    	if (parts.length == 0)
	    		continue;
	    	if (parts.length > 2)
	    		continue;
	    	ret.put(Utils.urlDecode(parts[0]), parts.length == 2 ? Utils.urlDecode(parts[1]) : null);
	    }
	    sc.close();
	    return ret;
	}
	
	public interface UrlClickListener {
		void onClick(final String url);
	} 

    /**
     * Link clicks go to the activity's main dispatcher with the link's URL.
     */
    public static SpannableStringBuilder fromHtml(String r, MainActivity activity) {
    	return fromHtml(r, null, new UrlClickListener() {
			@Override
			public void onClick(String url) {
				activity.mainDispatcher().dispatch(url);
			}
    	});
    } 
    
    public static SpannableStringBuilder fromHtml(String r, UrlClickListener clickHandler) {
    	return fromHtml(r, null, clickHandler);
    } 
    
    /**
     * Parses the HTML, then replaces each URLSpan with one over the same range and flags whose
     * click passes the URL to clickHandler instead of the default handling. clickHandler must be
     * non-null by the time a link is clicked.
     */
    public static SpannableStringBuilder fromHtml(String r, Html.ImageGetter imageGetter, UrlClickListener clickHandler) {
		SpannableStringBuilder ssb = (SpannableStringBuilder)Html.fromHtml(r, imageGetter, null);
		int l = ssb.length();
		URLSpan[] urls = ssb.getSpans(0, l, URLSpan.class);
		for (URLSpan span : urls) {
			final String url = span.getURL();
			ssb.setSpan(new URLSpan(url) {
				@Override
				public void onClick(View widget) {
					clickHandler.onClick(this.getURL());
				}
			}, ssb.getSpanStart(span), ssb.getSpanEnd(span), ssb.getSpanFlags(span));
			ssb.removeSpan(span);
		}
		return ssb;    
    }
    
    
	interface Callback {
		public void call(Object o);
	}
	
	/**
	 * Returns the full stack trace text as printStackTrace prints it, causes included.
	 */
	public static String toString(Throwable t) 
	{
		final StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	/**
	 * Each set bit in flags turns a feature off: 0x100 vibration, 0x200 sound, 0x400 the blue
	 * light blinking 300 ms on and 1000 ms off. Flags 0x300 thus leave only the light; vibration
	 * also needs the VIBRATE permission.
	 */
	public static void applyNotificationFlags(Notification n, int flags) {
		// defaults is reset first, so this call fully decides vibration and sound; n.flags is only
		// added to, so a lights flag set earlier stays.
		n.defaults = 0;
		if ((flags & 0x100) == 0 && checkPermission("android.permission.VIBRATE")) 
			n.defaults |= Notification.DEFAULT_VIBRATE;
		if ((flags & 0x200) == 0) 
			n.defaults |= Notification.DEFAULT_SOUND;	
		if ((flags & 0x400) == 0) {
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.ledARGB = 0xff0000ff; // blue
			n.ledOnMS = 300;
			n.ledOffMS = 1000;
		}	
	}
	
	/**
	 * Posts to the looper's thread so that Looper.myQueue() inside run() is that looper's queue.
	 * The idle handler returns true and so stays registered: each time the queue goes idle it
	 * schedules an empty message one second later, which this plain Handler handles by doing
	 * nothing.
	 */
	public static void flushStackLocalLeaks(final Looper looper) {
	    final Handler handler = new Handler(looper); 
	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
	                @Override
	                public boolean queueIdle() {
	                    handler.sendMessageDelayed(handler.obtainMessage(), 1000);
	                    return true;
	                }
	            });
	        }
	    });
	}
	
    /**
     * Delivers messages to a Handler.Callback held only through a WeakReference, so a pending
     * message does not keep the callback alive; once the callback is collected, messages are
     * logged and dropped.
     */
    public static class StaticHandler extends Handler {
    	
    	private final WeakReference<Handler.Callback> weakCb;
    	
    	public StaticHandler(Looper looper, Handler.Callback cb) {
    		super(looper);
    		weakCb = new WeakReference<Handler.Callback>(cb);
    	}
    	
    	/**
    	 * Handler's no-looper constructor binds to the calling thread's looper, so this must run
    	 * on a thread that has one.
    	 */
    	public StaticHandler(Handler.Callback cb) {
    		weakCb = new WeakReference<Handler.Callback>(cb);
    	}
    	
    	public void handleMessage(Message msg) {
    		final Handler.Callback h = weakCb.get();
    		if (h != null) 
    			h.handleMessage(msg);
 			else 
 				Log.d("StaticHandler", "Callback vanished");
    	}    	
    }
    
    /**
     * Bound to the calling thread's looper, like the one-argument StaticHandler constructor.
     */
    public static StaticHandler staticHandler(Handler.Callback callback) 
    {
    	return new StaticHandler(callback);
    }

    public static StaticHandler staticHandler(Looper looper, Handler.Callback callback)
	{
		return new StaticHandler(looper, callback);
	}

}
