/*
 * Base for the content panes hosted by MainActivity: it owns one content view, registers itself on
 * the EventBus for its lifetime and posts visibility events when shown or hidden. Subclasses
 * override the many default hooks for menus, search, refresh, back handling and state saving, most
 * of which do nothing or return null or false here. Construction registers and onDestroy
 * unregisters; onShow and onHide bracket visibility, and onHide also closes any open popup. The
 * remaining helpers forward to the activity's resources, inflater, keyboard and image loading.
 */
package de.jalvivik.monorail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.PopupMenu;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.json.JSONObject;
import de.jalvivik.widget.GifAnimationLoader;
import de.jalvivik.widget.MyImageSpan;

public class Part
{
	public enum Type
	{
		WEB(0), CHATROOM(1), DIALOG(2);
		
		/**
		 * Cached because values() builds a new array on every call.
		 */
		private final static Type[] allValues = Type.values();
		private final int value;
		Type(int value)
		{
			this.value = value;
		}
		
		public int intValue()
		{
			return value;
		}
		
		/**
		 * Indexes by ordinal; because the values 0 to 2 match the ordinals,
		 * fromOrdinal(CHATROOM.intValue()) returns CHATROOM, and any index outside 0 to 2 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static Type fromOrdinal(int ordinal)
		{
			return allValues[ordinal];
		}
	}
	
	/**
	 * Open popup, if any; dismissPopup closes and clears it, and onHide calls that.
	 */
	PopupMenu popupMenu;
	final MainActivity activity;
	protected boolean isShowing = false;
	final UserInfo userInfo;
	private View view;
	
	Part(MainActivity activity)
	{
		this.activity = activity;
		// Read from the activity once at construction, so it must be available by then.
		userInfo = activity.getUserInfo();
		// Only onDestroy undoes this registration, so every Part must be destroyed to leave the
		// bus.
		EventBus.instance.register(this);
	}
	
	Type internalType()
	{
		return Type.WEB;
	}
	
	void onCreate()
	{
		// Empty
	}
	
	void onDestroy()
	{
		EventBus.instance.unregister(this);
	}
	
	void onStart()
	{
		// Empty
	}
	
	void onShow()
	{
		isShowing = true;
		// Visibility changes go out as PartVisibility events, so listeners need no reference to
		// the part.
		EventBus.instance.post(new Event.PartVisibility(this, true));
	}
	
	void onShowFinished()
	{
		// Assumes setContentView has already set a view; a null view throws here.
		view.requestFocus(View.FOCUS_DOWN);
	}
	
	void onHide()
	{
		isShowing = false;
		EventBus.instance.post(new Event.PartVisibility(this, false));
		dismissPopup();
	}
	
	String searchHint()
	{
		return null;
	}
	
	Filter getFilter()
	{
		return null;
	}
	
	boolean isFilterable()
	{
		return false;
	}
	
	boolean hasSubmitButton()
	{
		return false;
	}
	
	JSONObject topNavigationConfig()
	{
		return null;
	}
	
	boolean onBackPressed()
	{
		// This method is for overriding.
		return false;
	}
	
	boolean isWebReplacement()
	{
		return true;
	}
	
	void onPrepareOptionsMenuFirst(Menu menu)
	{
		
	}
	
	boolean onPrepareOptionsMenu(Menu menu)
	{
		return false;
	}
	
	void prepareMenu(SubMenu menu)
	{
		// Empty
	}
	
	void onSaveInstanceState(Bundle outState)
	{
		// Empty
	}
	
	void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Empty
	}
	
	void onDrawerOpened()
	{
		// Empty
	}
	
	boolean canRefresh()
	{
		return false;
	}
	
	void onRefresh()
	{
		// Empty
	}
	
	String internalName()
	{
		return "";
	}
	
	String subTitle()
	{
		return null;
	}
	
	public View getView()
	{
		return view;
	}
	
	protected final void warn(String msg)
	{
		Log.w(getClass().getName(), msg);
		// Logs under the runtime subclass name and also reports the message as a bug.
		MonoApplication.reportBug(msg);
	}
	
	final void debug(String msg)
	{
	}
	
	public final MainActivity getActivity()
	{
		return activity;
	}
	
	boolean isRefreshable()
	{
		return false;
	}
	
	final void setContentView(int layoutResID)
	{
		// Inflated without a parent view, so the result is not attached anywhere yet.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}
	
	final void setContentView(View view)
	{
		// The activity is told only when an existing view is swapped for a different one; the
		// first assignment and re-setting the same view are silent.
		View previous = this.view;
		this.view = view;
		if (previous != null && previous != view)
			activity.partViewChanged(this, previous, view);
	}
	
	final View findViewById(int id)
	{
		return view.findViewById(id);
	}
	
	final LayoutInflater getLayoutInflater()
	{
		return (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	final Resources getResources()
	{
		return activity.getResources();
	}
	
	/**
	 * Image for a span of HTML text: GIFs go through the animation loader so they can animate.
	 * Other images are loaded into the span later, under the given Picasso tag, and a transparent
	 * drawable is returned as the placeholder until then.
	 */
	final Drawable spanImage(final MyImageSpan span, final Object picassoTag)
	{
		final String url = span.getUrl();
		if (url != null && url.endsWith(".gif"))
			return GifAnimationLoader.instance().get(MonoApplication.httpClient(), getResources(), url);
		// A null URL goes to neither loader and just gets the transparent placeholder.
		if (url != null)
			activity.picasso().load(url).tag(picassoTag).into(span);
		return new ColorDrawable(Color.TRANSPARENT);
	}
	
	final CharSequence getText(int resId)
	{
		return getResources().getText(resId);
	}
	
	final String getString(int resId)
	{
		return getResources().getString(resId);
	}
	
	final String getString(int id, Object... args)
	{
		return getResources().getString(id, args);
	}
	
	final String getQuantityString(int id, int quantity, Object... args)
	    throws Resources.NotFoundException
	{
		return getResources().getQuantityString(id, quantity, args);
	}
	
	final String getQuantityString(int id, int quantity)
	    throws Resources.NotFoundException
	{
		return getResources().getQuantityString(id, quantity);
	}
	
	final void dismissPopup()
	{
		if (popupMenu != null)
		{
			try
			{
				popupMenu.dismiss();
			}
			catch (Exception e)
			{
				// Just ignore
			}
			// Cleared even if dismiss threw, so a repeated call does nothing.
			popupMenu = null;
		}
	}
	
	final void focusWithKeyboard(View view)
	{
		// Focus moves first so the keyboard opens for this view.
		view.requestFocus(View.FOCUS_DOWN);
		activity.showKeyboard(view);
	}
}
