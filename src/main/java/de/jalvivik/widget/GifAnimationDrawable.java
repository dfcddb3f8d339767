/*
 * Plays a sequence of frames as an animated drawable, scheduling itself as a Runnable for each
 * frame's duration. Frames, durations and the one-shot flag live in a shared
 * GifAnimationDrawableState, so each clone made through newDrawable plays the same frames with its
 * own position. The state may start empty: drawables made before loadFinished are remembered, and
 * when the frames arrive the visible ones start playing, after which that list is dropped.
 */
package de.jalvivik.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

public class GifAnimationDrawable extends Drawable implements Animatable, Runnable {

	static class GifAnimationDrawableState extends ConstantState {

		private GifAnimationDrawableState(GifAnimationDrawable owner) {
			addOwner(owner);
		}

		private boolean oneShot;
		private Drawable[] frames;
		private int[] durations;
		/**
		 * Drawables waiting for frames; set to null once loadFinished has run, after which
		 * addOwner does nothing.
		 */
		private Set<GifAnimationDrawable> clonedDrawables = new HashSet<>();
		
		private void addOwner(GifAnimationDrawable owner) {
			if (clonedDrawables != null) {
				clonedDrawables.add(owner);
			}
		}
		
		/**
		 * A clone made after loading needs no registration, as it picks up the frames on its next
		 * setVisible or start.
		 */
		@Override
		public Drawable newDrawable() {
			GifAnimationDrawable clone = new GifAnimationDrawable(this);
			if (frames == null)
				addOwner(clone);
			return clone;
		}

		@Override
		public int getChangingConfigurations() {
			return 0;
		}
		
		/**
		 * Only waiting drawables that are visible are started; hidden ones begin when shown,
		 * through setVisible.
		 */
		public void loadFinished(boolean oneShot, Drawable[] frames, int[] durations) {
			this.oneShot = oneShot;
			this.frames = frames;
			this.durations = durations;
			
			if (clonedDrawables != null) {
				for (GifAnimationDrawable drawable : clonedDrawables) {
					if (drawable.isVisible()) {
						drawable.start();
						drawable.invalidateSelf();
					}
				}
				clonedDrawables = null;
			}
		}

	}
	
	private final GifAnimationDrawableState constantState;
	private Drawable currentDrawable;
	private boolean isRunning;
	/**
	 * Index of the shown frame; -1 before any frame, so the first nextFrame lands on 0.
	 */
	private int currentFrame = -1;
	
	public GifAnimationDrawable() {
		constantState = new GifAnimationDrawableState(this);
	}
	
	private GifAnimationDrawable(GifAnimationDrawableState state) {
		constantState = state;
	}
	
	public GifAnimationDrawable cloneDrawable() {
		return (GifAnimationDrawable) constantState.newDrawable();
	}

	@Override
	public void draw(Canvas canvas) {
		if (currentDrawable != null) {
			currentDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Hiding stops playback and hides the current frame; the frame index stays until the next show
	 * rewinds it.
	 */
	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (visible) {
			// Becoming visible, a restart request, or the first show (a drawable starts out
			// visible) rewinds to frame 0.
			if (changed || restart || currentDrawable == null) {
				setFrame(0, true, true);
			}
		} else {
			isRunning = false;
			unscheduleSelf(this);
            
			if (currentDrawable != null)
				currentDrawable.setVisible(visible, restart);
		}
		return changed;
	}

	/**
	 * Continues with the frame after the current one; with no frames loaded it does nothing.
	 */
	@Override
	public void start() {
		if (!isRunning())
			nextFrame();
	}

	@Override
	public void stop() {
		if (isRunning()) {
			isRunning = false;
			unscheduleSelf(this);
		}
	}

	/**
	 * Called by the scheduler once a frame's duration has passed.
	 */
	@Override
	public void run() {
		nextFrame();
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}
	
	@Override
	public ConstantState getConstantState() {
		return constantState;
	}
	
	void loadFinished(boolean oneShot, Drawable[] frames, int[] durations) {
		constantState.loadFinished(oneShot, frames, durations);
	}
	
	/**
	 * Wraps from the last frame to 0. For a one-shot of 3 frames, frames 0 and 1 schedule the
	 * next, frame 2 is shown with animate false and playback ends there; a later start() wraps to
	 * 0 and plays once more.
	 */
	private void nextFrame() {
		if (constantState.frames == null)
			return;
		
		int next = currentFrame + 1;
		int size = constantState.frames.length;
		if (next >= size)
			next = 0;
		
		boolean done = constantState.oneShot && next >= (size - 1);
		
		setFrame(next, false, !done);
	}
	
	/**
	 * A single frame is shown with nothing scheduled. Each call hides the previous frame, gives
	 * the new one this drawable's bounds as they are at that moment, and invalidates.
	 */
	private void setFrame(int frame, boolean unschedule, boolean animate) {
		if (constantState.frames == null || frame >= constantState.frames.length)
			return;
		
		if (constantState.frames.length == 1)
			animate = unschedule = false;
		
		if (currentDrawable != null)
			currentDrawable.setVisible(false, false);
		
		currentDrawable = constantState.frames[frame];
		currentDrawable.setVisible(isVisible(), true);
		currentDrawable.setBounds(getBounds());
		currentFrame = frame;
		
		// Drops any pending advance before rescheduling, so a rewind from setVisible does not
		// leave a second callback queued.
		if (unschedule) {
			isRunning = false;
			unscheduleSelf(this);
			currentFrame = frame;
		}
		
		// A one-shot animation on its last frame stops running, so start() can replay it.
		isRunning = animate;
		if (animate) {
			// Durations are added to the uptime clock, so they are taken as milliseconds.
			scheduleSelf(this, SystemClock.uptimeMillis() + constantState.durations[frame]);
		}
		
		invalidateSelf();
	}

}
