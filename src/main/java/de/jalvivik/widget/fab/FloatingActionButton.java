package de.jalvivik.widget.fab;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.jalvivik.monorail.MonoWebView;

/**
 * A round action button. Enabling shows it and disabling hides it; while enabled, scrolling an
 * attached web view down slides it out of sight and scrolling up brings it back.
 */
public class FloatingActionButton extends ImageView {
	/**
	 * Set while slid out; reset only by setEnabled(true), so the next downward scroll after
	 * enabling slides it out again.
	 */
	private boolean scrolledAway;
	
	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Hides the button while webView scrolls down and shows it when it scrolls up.
	 */
	public void attachToWebView(MonoWebView webView) {
		webView.setOnScrollChangedListener(new MonoWebView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(MonoWebView view, int l, int t, int oldl, int oldt) {
				// Equal t, such as a purely sideways scroll, leaves the button as it is.
				if (t > oldt) {
					scrollAway(true);
				} else if (t < oldt) {
					scrollAway(false);
				}
			}
		});
	}
	
	/**
	 * Sets a solid round background of the given color.
	 */
	public void setAllColors(int argb) {
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.OVAL);
		background.setColor(argb);
		setBackground(background);
	}
	
	/**
	 * true shows the button (back in place if it was scrolled away), false hides it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// Cancelling first matters: a slide-out still running would otherwise move the button
			// off again after it was put back.
			scrolledAway = false;
			animate().cancel();
			setTranslationY(0);
			setVisibility(VISIBLE);
		} else {
			// INVISIBLE keeps its place in the layout. The translation is kept here and undone on
			// enabling.
			setVisibility(INVISIBLE);
		}
	}
	
	private void scrollAway(boolean away) {
		// A disabled button ignores scrolling. A repeat in the same direction returns early, so a
		// stream of scroll events does not restart the animation.
		if (!isEnabled() || away == scrolledAway) {
			return;
		}
		scrolledAway = away;
		
		float offset = 0;
		if (away) {
			// Slides past its own height and its bottom margin, e.g. 56 px high with a 16 px
			// margin gives 72 px.
			offset = getHeight();
			if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				offset += ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
			}
		}
		animate().translationY(offset).setDuration(200);
	}
}
