/*
 * Draws an icon that can carry a numeric count. At zero or below it shows the zero drawable alone;
 * above zero it either paints the number centred on a background drawable or lays it over the
 * icon's bottom-right corner. All settings and child drawables live in a BadgeDrawableState, which
 * also serves as the ConstantState used to make copies. setBadge turns the text settings into a
 * Paint, so text settings changed later take effect on the next change of count. Child drawables
 * report invalidation and scheduling through this object, which passes them on to its own
 * callback.
 */
package de.jalvivik.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

public class BadgeDrawable extends Drawable implements Drawable.Callback {

	/**
	 * zeroDrawable must be a valid resource id, because its intrinsic width sets the badge size; a
	 * backgroundDrawable of 0 means no background, which gives the corner-text style. The closing
	 * setBadge(0) changes nothing, since the count already starts at 0, so textPaint stays null
	 * until a non-zero count is set.
	 */
	public BadgeDrawable(Context ctx, int zeroDrawable, int backgroundDrawable) {
		badgeDrawableState = new BadgeDrawableState(null, this, ctx);
		badgeDrawableState.setZeroDrawable(ContextCompat.getDrawable(ctx, zeroDrawable));
		if (backgroundDrawable != 0)
			badgeDrawableState.setBackgroundDrawable(ContextCompat.getDrawable(ctx, backgroundDrawable));
		
		setZeroGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		setSize(badgeDrawableState.zeroDrawable.getIntrinsicWidth());
		setBadge(0);
	}
	
	/**
	 * Used by BadgeDrawableState.newDrawable; the copy starts at count 0, so its paint is built on
	 * its first non-zero setBadge.
	 */
	private BadgeDrawable(BadgeDrawableState badgeDrawableState, Context ctx) {
		// Copies the drawables, sizes, colour and padding from the source state.
		this.badgeDrawableState = new BadgeDrawableState(badgeDrawableState, this, ctx);
		setBadge(0);
	}
	
	private final BadgeDrawableState badgeDrawableState;
	
	@Override
	public ConstantState getConstantState() {
		return badgeDrawableState;
	}
	
	/**
	 * Current count; any value of 0 or below draws no number.
	 */
	private int badge = 0;
	/**
	 * Pixel padding, converted from the state's dp value in setBadge and used to inset the
	 * background.
	 */
	private int padding = 0;
	private int size = 32;
	/**
	 * Rebuilt by setBadge on each change of count; null until the first non-zero count, and draw
	 * does not use it before then.
	 */
	private Paint textPaint;
	
	public void setTextColor(int col) {
		badgeDrawableState.textColor = col;
	}
	
	public void setSize(int size) {
		badgeDrawableState.size = size;
	}
	
	public void setTextSizes(int topLevel, int bubbleLevel) {
		badgeDrawableState.textSizeLarge = topLevel;
		badgeDrawableState.textSizeSmall = bubbleLevel;
	}
	
	/**
	 * Only a BitmapDrawable takes a gravity; any other zero drawable is left unchanged. The
	 * constructor's END|CENTER_VERTICAL places a bitmap at the end edge, centred vertically,
	 * instead of scaling it to the bounds.
	 */
	public void setZeroGravity(int gravity) {
		if (badgeDrawableState.zeroDrawable instanceof BitmapDrawable)
			((BitmapDrawable) badgeDrawableState.zeroDrawable).setGravity(gravity);
	}
	
	/**
	 * Width and height both come from size, so the badge is square; the constructor seeds size
	 * from the zero drawable's width.
	 */
	@Override
	public int getIntrinsicWidth() {
		return badgeDrawableState.size;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return badgeDrawableState.size;
	}
	
	public void setPadding(int padding) {
		badgeDrawableState.padding = padding;
	}

	/**
	 * Returns the previous count. Only a changed value rebuilds the paint: counts above 9 use
	 * textSizeLarge, the rest textSizeSmall, both in sp, so at a scaled density of 2 a count of 12
	 * gets 16 sp = 32 px. Colour, text sizes and padding set after the last change are not seen
	 * until the count changes again.
	 */
	public int setBadge(int i) {
		int old = this.badge;
		
		if (old != i) {
			this.badge = i;
			
			Resources resources = badgeDrawableState.ctx.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			
			int textSize = i > 9
					? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, badgeDrawableState.textSizeLarge, metrics)
					: (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, badgeDrawableState.textSizeSmall, metrics);
			
			this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, badgeDrawableState.padding, metrics);
			
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextSize(textSize);
			textPaint.setColor(badgeDrawableState.textColor);
			
			// Without a background the number is right-aligned for the corner and gets a shadow;
			// with one it is centred on the background.
			if (badgeDrawableState.backgroundDrawable == null) {
				textPaint.setTextAlign(Paint.Align.RIGHT);
				textPaint.setShadowLayer(1, 1, 1, 0xCC333333);
			} else {
				textPaint.setTextAlign(Paint.Align.CENTER);
			}
			
			invalidateSelf();
		}
		
		return old;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int width = bounds.width();
		int height = bounds.height();
		
		// The zero drawable always fills the whole bounds, also when it sits under a number.
		if (badgeDrawableState.zeroDrawable != null)
			badgeDrawableState.zeroDrawable.setBounds(0, 0, width, height);
		
		if (badge <= 0) {
			if (badgeDrawableState.zeroDrawable != null)
				badgeDrawableState.zeroDrawable.draw(canvas);
			else
				drawHamburger(canvas);
		} else {
			String text = Integer.toString(badge);
			
			if (badgeDrawableState.backgroundDrawable != null) {
				badgeDrawableState.backgroundDrawable.setBounds(padding, padding, width - padding, height - padding);
				badgeDrawableState.backgroundDrawable.draw(canvas);
				
				// Ascent is negative, so the baseline lands below the middle: with height 48 and
				// ascent -20 it is at 34, which puts the digits about centred.
				canvas.drawText(text, width / 2, (height - textPaint.ascent()) / 2, textPaint);
			} else {
				if (badgeDrawableState.zeroDrawable != null)
					badgeDrawableState.zeroDrawable.draw(canvas);
				else
					drawHamburger(canvas);
				
				// Right-aligned text with its baseline on the bottom edge places the number in the
				// bottom-right corner.
				canvas.drawText(text, width, height, textPaint);
			}
		}
	}

	/**
	 * Only the text is affected; before the first non-zero count there is no paint and the call
	 * does nothing, as with the colour filter below.
	 */
	@Override
	public void setAlpha(int alpha) {
		if (textPaint != null)
			textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (textPaint != null)
			textPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Re-reports a child's invalidation as this drawable's own, so the host redraws the badge when
	 * the icon or background changes.
	 */
	@Override
	public void invalidateDrawable(Drawable who) {
		if (getCallback() != null)
			getCallback().invalidateDrawable(this);
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		if (getCallback() != null)
			getCallback().scheduleDrawable(this, what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		if (getCallback() != null)
			getCallback().unscheduleDrawable(this, what);
	}
	
	@Override
	public int getChangingConfigurations() {
		return badgeDrawableState.getChangingConfigurations();
	}
	
	private void drawHamburger(Canvas canvas) {
	}
	
	/**
	 * Holds all settings and the child drawables for one owner, which it sets as callback on each
	 * drawable it holds; newDrawable builds a new owner with a copied state.
	 */
	static class BadgeDrawableState extends ConstantState {
		
		/**
		 * A null source leaves the defaults (16 and 14 sp text, white, no padding); otherwise each
		 * child drawable is rebuilt through its own ConstantState, so the copy gets its own
		 * drawable instances.
		 */
		BadgeDrawableState(BadgeDrawableState source, BadgeDrawable owner, Context ctx) {
			this.owner = owner;
			this.ctx = ctx;
			
			if (source != null) {
				Resources resources = ctx.getResources();
				
				// copy the drawables
				if (source.backgroundDrawable != null)
					setBackgroundDrawable(source.backgroundDrawable.getConstantState().newDrawable(resources));
				if (source.zeroDrawable != null)
					setZeroDrawable(source.zeroDrawable.getConstantState().newDrawable(resources));
				textSizeLarge = source.textSizeLarge;
				textSizeSmall = source.textSizeSmall;
				padding = source.padding;
				size = source.size;
				textColor = source.textColor;
			}
		}
		
		int textSizeLarge = 16;
		int textSizeSmall = 14;

		Drawable backgroundDrawable;
		Drawable zeroDrawable;
		int padding;

		int size;
		
		int textColor = 0xffffffff;
		
		final BadgeDrawable owner;
		final Context ctx;

		void setBackgroundDrawable(Drawable d) {
			backgroundDrawable = d;
			if (backgroundDrawable != null)
				backgroundDrawable.setCallback(owner);
		}

		void setZeroDrawable(Drawable d) {
			zeroDrawable = d;
			if (zeroDrawable != null)
				zeroDrawable.setCallback(owner);
		}

		@Override
		public Drawable newDrawable() {
			return new BadgeDrawable(this, ctx);
		}

		@Override
		public int getChangingConfigurations() {
			// zeroDrawable must be set here; the background is optional and merged in when
			// present.
			int result = zeroDrawable.getChangingConfigurations();
			if (backgroundDrawable != null)
				result |= backgroundDrawable.getChangingConfigurations();

			return result;
		}

	}

}
