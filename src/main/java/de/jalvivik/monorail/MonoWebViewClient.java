/*
 * Decides, for the app's WebViews, which URLs load in place, which are handled in the app and
 * which go to the operating system, and serves a few requests from bundled assets. When a page
 * finishes it stops the optional refresh spinner, tells MainActivity that the web app's entry page
 * is loaded, and in ExtWebActivity picks up login and password from a registration URL. The
 * activity and refresh control are held weakly and re-read on each callback. The newer and the
 * deprecated overload of each WebViewClient callback lead into one shared private routine.
 */
package de.jalvivik.monorail;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.jalvivik.util.EncodingUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;

final class MonoWebViewClient extends WebViewClient
{
	/**
	 * Held weakly so the client does not keep its activity alive; each callback re-reads it and
	 * gives up once it has been cleared.
	 */
	private final WeakReference<BasicActivity> activity;
	/**
	 * Null when no refresh control was given; otherwise its spinner is stopped on every page
	 * finish while it is still reachable.
	 */
	private final WeakReference<SwipeToRefresh> swipeToRefresh;
	
	MonoWebViewClient(BasicActivity activity)
	{
		this(activity, null);
	}
	
	MonoWebViewClient(BasicActivity activity, SwipeToRefresh swipeToRefresh)
	{
		this.activity = new WeakReference<BasicActivity>(activity);
		if (swipeToRefresh != null)
			this.swipeToRefresh = new WeakReference<SwipeToRefresh>(swipeToRefresh);
		else
			this.swipeToRefresh = null;
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		BasicActivity myActivity = activity.get();
		if (myActivity == null)
			return;
		
		if (swipeToRefresh != null)
		{
			SwipeToRefresh swipeToRefresh = this.swipeToRefresh.get();
			if (swipeToRefresh != null)
				swipeToRefresh.setRefreshing(false);
		}
		
		// MainActivity is signalled only for the two web-app entry URLs, and only when the view is
		// a MonoWebView.
		if ((url.equals("file:///android_asset/www/index-4-4.html") || url.equals("https://www.chatsite.example/loggedin/android")) &&
			(myActivity instanceof MainActivity) &&
			(view instanceof MonoWebView))
			((MainActivity)myActivity).onWebAppLoadFinished((MonoWebView)view);
		
		if (myActivity instanceof ExtWebActivity)
		{
			Uri u = Uri.parse(url);
			String host = u.getHost();
			if (host != null && MonoApplication.isOwnDomain(host))
			{
				String path = u.getPath();
				if (path != null)
				{
					// In ExtWebActivity, a finished own-domain page under this path carries the
					// newly registered credentials.
					if (path.startsWith("/account/register-checklogin/"))
						handleFinishedRegistration(path);
				}
			}
		}
	}
	
	private void handleFinishedRegistration(String path)
	{
		// Offset 29 is the length of "/account/register-checklogin/", so
		// "/account/register-checklogin/user1/pass1" yields the tokens user1 and pass1; any tokens
		// after the second are ignored.
		StringTokenizer st = new StringTokenizer(path.substring(29), "/");
		String login = null;
		String password = null;
		
		try
		{
			login = EncodingUtils.getString(st.nextToken().getBytes(), "ISO-8859-1");
			password = EncodingUtils.getString(st.nextToken().getBytes(), "ISO-8859-1");
		}
		catch (Exception e)
		{
			// Ignore malformed url
		}
		
		// A missing token makes nextToken throw, which leaves a null and ends here without a
		// callback.
		if (login == null || password == null)
			return;
		
		// Both callers have already checked that the activity is an ExtWebActivity, which the cast
		// below relies on.
		BasicActivity myActivity = activity.get();
		if (myActivity == null)
			return;
		
		((ExtWebActivity)myActivity).finishedRegistration(login, password);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req)
	{
		// Both overloads share one decision routine; returning true stops the WebView from loading
		// the URL, false lets it load.
		return internalShouldOverrideUrlLoading(req.getUrl());
	}
	
	// Deprecated
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url == null)
			return false;
		
		Uri u = Uri.parse(url);
		if (u == null)
			return false;
		
		return internalShouldOverrideUrlLoading(u);
	}
	
	/**
	 * Outside TosActivity, own-domain http(s) URLs are decided here: some paths are cancelled,
	 * ExtWebActivity loads them unless it is the registration browser, and MainActivity lets its
	 * dispatcher act; anything not settled ends at the OS dispatch.
	 */
	private boolean internalShouldOverrideUrlLoading(Uri u)
	{
		String scheme = u.getScheme();
		if (scheme == null)
			return false;
		
		// Data and file URLs always load in the WebView.
		if (scheme.equals("data"))
			return false;
		if (scheme.equals("file"))
			return false;
		
		BasicActivity myActivity = activity.get();
		if (myActivity == null)
			return false;
		
		// In TosActivity every other URL goes straight to the OS.
		if (!(myActivity instanceof TosActivity))
		{
			if (scheme.equals("http") || scheme.equals("https"))
			{
				String host = u.getHost();
				if (host != null && MonoApplication.isOwnDomain(host))
				{
					String path = u.getPath();
					if (path == null)
						return false;
					
					// These own-domain paths are cancelled outright in any activity other than
					// TosActivity, the registration browser included.
					if (path.equals("/login") ||
						path.equals("/loggedin") ||
						path.equals("/logout") ||
						path.equals("/") ||
						path.equals("/#"))
					{
						debug("Cancelling request");
						return true;
					}
					
					if (myActivity instanceof ExtWebActivity)
					{
						ExtWebActivity extWebActivity = (ExtWebActivity)myActivity;
						if (!extWebActivity.isRegistrationBrowser())
						{
							debug("Allow load for " + path);
							return false;
						}
						else
						{
							if (path.startsWith("/account/register-checklogin/"))
							{
								// An automatic login
								handleFinishedRegistration(path);
								return true;
							}
							else
							{
								// These three help pages leave the branch without returning and so
								// reach the OS dispatch below.
								if (path.equals("/help/2005") ||
									path.equals("/help/1030") ||
									path.equals("/help/1029"))
								{
									// externally dispatched
								}
								else
								{
									// Some other own URL, let the WebView handle it
									return false;
								}
							}
						}
					}
					else if (myActivity instanceof MainActivity)
					{
						MainActivity mainActivity = (MainActivity)myActivity;
						MainDispatcher.InterceptResultType what;
						what = mainActivity.mainDispatcher().dispatch(u.toString());
						// Anything the dispatcher handles in the app is consumed; SEND_TO_OS falls
						// through to the OS.
						if (what != MainDispatcher.InterceptResultType.SEND_TO_OS)
						{
							// handled, no further work
							return true;
						}
					}
				}
			}
		}
		
		// At this point we want to send stuff out to the OS
		Utils.dispatchToOS(myActivity, u);
		// Reached by foreign hosts, other schemes, own URLs in activities of neither handled type,
		// and the cases that fall through above; such URLs never load in the WebView.
		return true;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
	{
		// Only GET requests are considered; returning null lets the WebView fetch the resource
		// itself.
		if (request == null || !"GET".equals(request.getMethod()))
			return null;
		return internalShouldInterceptRequest(request.getUrl());
	}
	
	// Deprecated
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		// The legacy overload has no request method, so it filters by URL prefix and only logs
		// parse errors.
		if (url == null || (!url.startsWith("http://") && !url.startsWith("https://")))
			return null;
		
		try
		{
			return internalShouldInterceptRequest(Uri.parse(url));
		}
		catch (Exception e)
		{
			debug(e.toString());
		}
		
		return null;
	}
	
	private WebResourceResponse internalShouldInterceptRequest(Uri u)
	{
		if (u == null)
			return null;
		
		String scheme = u.getScheme();
		if (!"http".equals(scheme) && !"https".equals(scheme))
			return null;
		
		try
		{
			// A null host or path throws below and is caught at the end, meaning no interception.
			String host = u.getHost();
			String path = u.getPath();
			
			if ((host.equals("www.chatsite.example") || host.equals("im.chatsite.example")) && path.startsWith("/static/image/"))
			{
				// Stripping the 8-character "/static/" prefix turns "/static/image/icon/male.png"
				// into the asset path "image/icon/male.png".
				String asset = path.substring(8);
				// Only these four images are served from assets; other static images pass through
				// to the network.
				if (asset.equals("image/icon/bubble.png") ||
					asset.equals("image/icon/female.png") ||
					asset.equals("image/icon/male.png") ||
					asset.equals("image/misc/rockt-2x.png"))
				{
					BasicActivity myActivity = activity.get();
					if (myActivity == null)
						return null;
					
					try
					{
						InputStream stream = myActivity.getAssets().open(asset);
						return new WebResourceResponse("image/png", "ISO-8859-1", stream);
					}
					catch (Exception e)
					{
						Log.d("MonoWebViewClient", e.toString());
					}
					
					return null;
				}
			}
			else if (host.equals("www.chatsite.example") && path.equals("/loggedin/android"))
			{
				BasicActivity myActivity = activity.get();
				if (myActivity == null)
					return null;

				Log.d("MonoWebViewClient", "redirecting request " + path);
				try
				{
					// The logged-in entry page is replaced by the bundled www/bundle.html; if it
					// cannot be opened the failure is reported and the WebView loads the network
					// page.
					InputStream stream = myActivity.getAssets().open("www/bundle.html");
					return new WebResourceResponse("text/html", "UTF-8", stream);
				}
				catch (Exception e)
				{
					MonoApplication.reportException("Could not load main file", e);
				}

				return null;
			}
		}
		catch (Exception e)
		{
			// Everything that goes wrong shall be handled by the WebView.
			// This is a standard passthrough.
		}
		
		return null;
	}
	
	private void debug(String msg)
	{
	}
}
