/*
 * A TextView that ties the image spans in its text to its own lifetime. It listens to its own text
 * changes: before a change it leaves the spans of the old text, and after it joins the spans of
 * the new text, but only while attached to a window. Joining a span makes this view an owner, sets
 * the screen density and asks the ImageDownloader for a drawable when the span has none or only a
 * ColorDrawable. If any image span is present, the view uses a software layer. Touches on
 * clickable spans fire on release. pauseAnimation and resumeAnimation stop or start animated
 * drawables and record the state for later attaches.
 */
package de.jalvivik.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class MyTextView extends TextView implements Drawable.Callback, TextWatcher {
	
	/**
	 * Called from addDrawables for each span without a real image; must be set before text with
	 * image spans is shown on an attached view.
	 */
	private ImageDownloader imageDownloader;
	
	public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		// Every constructor routes here, so each instance watches its own text.
		addTextChangedListener(this);
	}
	
	public MyTextView(Context context) {
		this(context, null, 0);
	}
	
	public MyTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MyTextView(Context context, ImageDownloader imageDownloader) {
		this(context, null, 0);
		this.imageDownloader = imageDownloader;
	}
	
	public void setImageDownloader(ImageDownloader imageDownloader) {
		this.imageDownloader = imageDownloader;
	}

	private void removeDrawables(Spannable spannable) {
		// A span left with no owners drops its drawable.
		MyImageSpan spans[] = spannable.getSpans(0, spannable.length(), MyImageSpan.class);
		for (MyImageSpan span: spans) 
			span.removeOwner(this);
	}
	
	private void addDrawables(Spannable spannable) {
		boolean hasDrawable = false; // braucht man für LayerType
		float density = getContext().getResources().getDisplayMetrics().density;
		MyImageSpan spans[] = spannable.getSpans(0, spannable.length(), MyImageSpan.class);
		for (MyImageSpan span: spans) {
			span.addOwner(this);
			span.setDensity(density);
			Drawable temp = span.getDrawable();
			// A ColorDrawable counts as no image, so the downloader is asked again. Its result is
			// stored only if the span still has none; a held ColorDrawable, or one the downloader
			// set during the call, is kept instead.
			if (temp == null || temp instanceof ColorDrawable) {
				temp = imageDownloader.getDrawable(span);
				if (span.getDrawable() == null)
					span.setDrawable(temp);
			}
			temp.setVisible(true, false);
            // Animations start only while not paused, so a paused view stays paused across
            // attaches and text changes.
            if (isAnimating && temp instanceof Animatable)
                ((Animatable)temp).start();
			hasDrawable = true;
		}
		// Software layer whenever at least one image span is present; otherwise the layer type is
		// reset to none.
		if (hasDrawable)
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		else
			setLayerType(LAYER_TYPE_NONE, null);
	}

	@Override
	public void invalidateDrawable(Drawable who) {
        // Any drawable change repaints the whole view.
        invalidate();
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (text instanceof Spannable) {
        Spannable spannable = (Spannable)text;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Maps the touch into layout coordinates: subtract padding, add scroll, e.g. x 50 with
            // padding 10 and scroll 0 gives 40.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();
            x += getScrollX();
            y += getScrollY();
            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // An empty range at the offset returns the spans covering that character; the first
            // one found handles the touch.
            ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
            // Both DOWN and UP on a link are consumed so the view receives the UP; the click fires
            // only on UP.
            if (link.length != 0) {
            	if (action == MotionEvent.ACTION_UP) 
            		link[0].onClick(this);
            	return true;
            	}
        	}
        }
        // Other actions, and touches outside links, get the default handling.
        return super.onTouchEvent(event);
    }

     /**
      * onTextChanged checks this flag, so text set while detached joins its spans only on attach.
      */
     private boolean isAttached = false;
     private boolean isAnimating = true;

     @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    	isAttached = true;
        CharSequence text = getText();
        if (text instanceof Spannable) {
        	Spannable spannable = (Spannable) text;
        	addDrawables(spannable);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Leaving the spans on detach lets a span with no other owners release its drawable.
    	isAttached = false;
        CharSequence text = getText();
        if (text instanceof Spannable) {
        	removeDrawables((Spannable) text);
        }
    }

    public void pauseAnimation() {
    	// Stops only the drawables set now; the flag keeps drawables that are added later from
    	// starting.
    	isAnimating = false;
        CharSequence text = getText();
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            MyImageSpan spans[] = spannable.getSpans(0, spannable.length(), MyImageSpan.class);
            for (MyImageSpan span : spans) {
                Drawable temp = span.getDrawable();
                if (temp instanceof Animatable)
                    ((Animatable) temp).stop();
            }
        }
    }

    public void resumeAnimation() {
        isAnimating = true;
        CharSequence text = getText();
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            MyImageSpan spans[] = spannable.getSpans(0, spannable.length(), MyImageSpan.class);
            for (MyImageSpan span : spans) {
                Drawable temp = span.getDrawable();
                if (temp instanceof Animatable)
                    ((Animatable) temp).start();
            }
        }
    }

	 @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		 if (s instanceof Spannable) {
			 // A span in both the old and new text whose only owner is this view loses its
			 // drawable here, and onTextChanged asks the downloader for it again.
			 removeDrawables((Spannable)s);
		 }
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		   if (s instanceof Spannable && isAttached) {
			   addDrawables((Spannable)s);
		   }
	}

	@Override
	public void afterTextChanged(Editable s) {	}
	
}
