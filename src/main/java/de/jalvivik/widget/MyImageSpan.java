/*
 * A text span that reserves a fixed box of width by height, scaled by density, and draws a
 * drawable in it once one is set. It is also a Picasso target: a loaded bitmap is wrapped in a
 * BitmapDrawable using the resources of the first live owner, stored, and the owners are asked to
 * redraw. Owners are text views held weakly. Invalidation from the drawable goes to every live
 * owner, and its scheduled frames run on a shared main-thread handler. When the last owner is
 * removed, the drawable is hidden and dropped.
 */
package de.jalvivik.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.Callback;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.util.Log;

import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyImageSpan extends ReplacementSpan implements Callback, Target {
	/**
	 * Unscaled size; density multiplies it both for the drawable bounds and for the space reserved
	 * in the text.
	 */
	final private int width, height;
	final private String url;
	private Drawable drawable;
	/**
	 * Held weakly so an otherwise unreachable view can be collected; cleared references are pruned
	 * whenever the list is walked.
	 */
	private List<WeakReference<MyTextView>> owners;
	private float density;
	
	/**
	 * One handler bound to the main looper for all spans, so drawable frames always run on the UI
	 * thread.
	 */
	private final static Handler myHandler = new Handler(Looper.getMainLooper());
	
	public MyImageSpan(String url, int width, int height) {
		this(url, width, height, 1f);
	}
	
	public MyImageSpan(String url, int width, int height, float density) {
		this.url = url;
		this.width = width;
		this.height = height;		
		this.density = density;
	}
	
	/**
	 * Created lazily; the scan prunes cleared references and returns early when the view is
	 * already present, so each view is listed at most once.
	 */
	public void addOwner(MyTextView owner) {
		if (owners == null)
			owners = new ArrayList<WeakReference<MyTextView>>();
		Iterator<WeakReference<MyTextView>> it = owners.iterator();
		while (it.hasNext()) {
			MyTextView next = it.next().get();
			if (next == null)
				it.remove();
			else if (next == owner)
				return;
		}
		owners.add(new WeakReference<MyTextView>(owner));
	}
	
	/**
	 * Removes the view and any cleared references; once the list is empty the drawable is hidden
	 * and released, so a later owner must supply a new one.
	 */
	public void removeOwner(MyTextView owner) {
		if (owners == null)
			return;
		Iterator<WeakReference<MyTextView>> it = owners.iterator();
		while (it.hasNext()) {
			MyTextView next = it.next().get();
			if (next == null || next == owner)
				it.remove();
		}
		if (owners.size() == 0) 
			removeDrawable();
	}
	
	public void setDensity(float density) {
		this.density = density;
	}

	public void setDrawable(Drawable drawable) { 
		// Only a different drawable hides the old one, so setting the same object again keeps it
		// visible.
		if (this.drawable != null && this.drawable != drawable)
			this.drawable.setVisible(false, false);
		this.drawable = drawable;
		if (this.drawable != null) {
			this.drawable.setCallback(this);
			// Truncates, e.g. width 21 at density 1.5 gives 31, while getSize rounds up to 32.
			this.drawable.setBounds(0, 0, (int)(width * density), (int)(height * density));
			this.drawable.setVisible(true, false);
		}
	}

	private void removeDrawable() {
		if (drawable != null)
			drawable.setVisible(false, false);
		drawable = null;		
	}
	
    public Drawable getDrawable() {
        return drawable;
    }
    
	public String getUrl() {
    	return url;
    }

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, FontMetricsInt fm) {
		if (fm != null) {
			// The whole image sits above the baseline, e.g. height 16 at density 2 gives ascent
			// -32 and descent 0, so the line grows to fit it.
			fm.ascent = -(int) Math.ceil(height * density);
			fm.descent = 0;
			fm.top = fm.ascent;
			fm.bottom = 0;
		}
		return (int) Math.ceil(width * density);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
	if (drawable != null) {
	    canvas.save();
	    // Aligns the drawable's bottom with the line bottom, lifted by the paint's descent: bottom
	    // 100, bounds bottom 32, descent 5 gives 63.
	    int transY = bottom - drawable.getBounds().bottom;
	    transY -= paint.getFontMetricsInt().descent; 
	    
	    canvas.translate(x, transY);
	    drawable.draw(canvas);
	    canvas.restore();
	    }
	}
	
	@Override
	public void invalidateDrawable(Drawable who) {
		// Each live owner repaints, so every view showing this span picks up the new frame.
		if (owners == null)
			return;
		Iterator<WeakReference<MyTextView>> it = owners.iterator();
		while (it.hasNext()) {
			MyTextView next = it.next().get();
			if (next == null)
				it.remove();
			else
				next.invalidateDrawable(who);
		}
	}

	/**
	 * Context of the first owner still alive, or null when there is none.
	 */
	private Context getContext() {
		if (owners == null)
			return null;
		for (WeakReference<MyTextView> owner: owners) {
			MyTextView from = owner.get();
			if (from != null)
				return from.getContext();
		}
		return null;
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		// The time is absolute in uptime milliseconds, so it is turned into a relative delay for
		// the handler.
		long delay = when - SystemClock.uptimeMillis();
		myHandler.postDelayed(what, delay);
	}
	
	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		myHandler.removeCallbacks(what);
	}

	@Override
	public void onBitmapFailed(Drawable drawable) {
		// Only logged; the span keeps whatever drawable it had.
		Log.d("MyImageSpan", "onBitmapFailed: " + url);
	}

	@Override
	public void onPrepareLoad(Drawable drawable) {
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
		Log.d("MyImageSpan", "onBitmapLoaded: " + url);
		Context context = getContext();
		// Without a live owner there are no resources, so the bitmap is not stored and the span
		// keeps its previous drawable.
		if (context != null) {
			Resources res = context.getResources();
			Drawable temp = new BitmapDrawable(res, bitmap);
			setDrawable(temp);
			invalidateDrawable(temp);
		}
	}
}
