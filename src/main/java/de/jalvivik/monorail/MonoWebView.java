/*
 * A WebView that takes focus on each touch down or up and reports those touches, as well as real
 * scrolls, to one optional scroll listener by calling its own onScrollChanged with unchanged
 * coordinates. Exceptions from WebView's touch handling are reported through MonoApplication
 * instead of being thrown, and evaluateJavascript runs a script with a javascript: URL fallback.
 */
package de.jalvivik.monorail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView subclass that fires a focus request when it gets touched.
 * It also features an OnScrollChangedListener
 */
public final class MonoWebView extends WebView
{
	/**
	 * A single listener: setting a new one replaces the old one, and null removes it.
	 */
	private OnScrollChangedListener onScrollChangedListener;
	
	public MonoWebView(Context context)
	{
		super(context);
	}
	
	public MonoWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MonoWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// Move and other actions skip the focus request and the listener notification, but still
		// reach WebView's own handling below.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
		{
			if (!hasFocus())
				requestFocus();

			// Send ourselves a scrollChanged message so the scroll listener
			// also gets notified on touches.
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}
		
		try
		{
			return super.onTouchEvent(event);
		}
		catch (Exception e)
		{
			MonoApplication.reportException("MonoWebViewClient", e);
			// Returning false reports the event as not consumed after WebView's own handling
			// threw.
			return false;
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// The field is read once into a local so the null check and the call use the same
		// listener.
		OnScrollChangedListener listener = onScrollChangedListener;
		if (listener != null)
			listener.onScrollChanged(this, l, t, oldl, oldt);
	}
	
	public interface OnScrollChangedListener
	{
		void onScrollChanged(MonoWebView webView, int l, int t, int oldl, int oldt);
	}
	
	public void setOnScrollChangedListener(OnScrollChangedListener listener)
	{
		onScrollChangedListener = listener;
	}
	
	void evaluateJavascript(String javascript)
	{
		try
		{
			try
			{
				// A null callback means the script's result is discarded.
				evaluateJavascript(javascript, null);
			}
			catch (IllegalStateException e)
			{
				// If evaluateJavascript throws IllegalStateException, the script runs by loading
				// it as a javascript: URL instead.
				loadUrl("javascript:" + javascript);
			}
		}
		catch (NullPointerException e)
		{
			// A NullPointerException from either path is reported rather than passed to the
			// caller.
			MonoApplication.reportException("MonoWebView - eval", e);
		}
	}
}
