/*
 * Link span whose click posts an OpenUrl event carrying its URL instead of opening it directly.
 */
package de.jalvivik.monorail.chat;

import android.os.Parcel;
import android.view.View;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.monorail.Event;

final class URLSpan extends android.text.style.URLSpan
{
	public URLSpan(String url)
	{
		super(url);
	}

	public URLSpan(Parcel src)
	{
		super(src);
	}

	@Override
	public void onClick(View widget) {
		EventBus.instance.post(new Event.OpenUrl(getURL()));
	}
}
