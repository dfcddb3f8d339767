/*
 * A FrameLayout that shows one child at a time, switching either at once or with a fade. animateTo
 * fades the chosen child in and each visible sibling out, by default over 300 ms each, while
 * switchTo only flips visibility. The out animation reports its end to the registered Listener.
 * Children added after the first through addView(View) start hidden.
 */
package de.jalvivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public class CustomViewSwitcher extends FrameLayout implements Animation.AnimationListener {

	public CustomViewSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public CustomViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomViewSwitcher(Context context) {
		super(context);
	}
	
	public interface Listener {
		
		public void onViewSwitcherAnimationEnd();
	}
	
	private Listener listener;
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Shared by all children; initAnimation fills in the 300 ms fades only where setAnimations has
	 * not set one.
	 */
	private Animation inAnimation;
	private Animation outAnimation;
	
	private void initAnimation() {
		if (inAnimation == null) {
			inAnimation = new AlphaAnimation(0, 1);
			inAnimation.setDuration(300);
		}
		
		if (outAnimation == null) {
			outAnimation = new AlphaAnimation(1, 0);
			outAnimation.setDuration(300);
			outAnimation.setAnimationListener(this);
		}
	}
	
	/**
	 * out must not be null, as this switcher becomes its listener; later animateTo calls keep
	 * both, because initAnimation only fills null slots.
	 */
	public void setAnimations(Animation in, Animation out) {
		inAnimation = in;
		outAnimation = out;
		outAnimation.setAnimationListener(this);
	}

	/**
	 * A hidden sibling still running the in animation has it cleared, so a quick second switch
	 * does not leave it fading in while gone.
	 */
	public void animateTo(View child) {
		initAnimation();
		
		View c;
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			c = getChildAt(i);
			if (c == null)
				continue;
			
			if (c == child) {
				c.startAnimation(inAnimation);
				c.setVisibility(VISIBLE);
			} else {
				if (c.getVisibility() == VISIBLE)
					c.startAnimation(outAnimation);
				else if (c.getAnimation() == inAnimation)
					c.clearAnimation();
				c.setVisibility(GONE);
			}
		}
	}
	
	@Override
	public void addView(View child) {
		super.addView(child);
		
		if (getChildCount() > 1)
			child.setVisibility(GONE);
	}
	
	/**
	 * An index past the end is ignored; a negative index makes getChildAt return null, so no child
	 * matches and every child is hidden, as in switchTo below.
	 */
	public void animateTo(int index) {
		if (index >= getChildCount())
			return;
		
		animateTo(getChildAt(index));
	}
	
	public void switchTo(View child) {
		View c;
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			c = getChildAt(i);
			if (c == child)
				c.setVisibility(VISIBLE);
			else if (c != null)
				c.setVisibility(GONE);
		}
	}
	
	public void switchTo(int index) {
		if (index >= getChildCount())
			return;
		
		switchTo(getChildAt(index));
	}
	
	/**
	 * Returns the first visible child, or null when all are hidden.
	 */
	public View getCurrentView() {
		int size = getChildCount();
		View c;
		for (int i = 0; i < size; i++) {
			c = getChildAt(i);
			if (c != null && c.getVisibility() == VISIBLE)
				return c;
		}
		return null;
	}

	/**
	 * Only the out animation has this switcher as listener, so the callback means a fade-out
	 * ended.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (listener != null)
			listener.onViewSwitcherAnimationEnd();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

}
