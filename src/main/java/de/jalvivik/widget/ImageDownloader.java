/*
 * Supplies the drawable to show for an image span, given that span.
 */
package de.jalvivik.widget;

import android.graphics.drawable.Drawable;

public interface ImageDownloader {
	public Drawable getDrawable(MyImageSpan span);
}
