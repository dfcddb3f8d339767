/*
 * Loads animated GIFs over HTTP into GifAnimationDrawable objects and caches up to 50 of them by
 * URL in a process-wide singleton. A cache hit returns a clone sharing the cached frames; a miss
 * creates an empty drawable, caches and returns it, and fills it once the response is decoded.
 * Decoding runs on a one-thread pool while the response reader waits for it, and the finished
 * frames reach the drawable on the main thread.
 */
package de.jalvivik.widget;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.collection.LruCache;

import de.jalvivik.http.HttpClient;
import de.jalvivik.http.HttpResponse;
import de.jalvivik.http.HttpResponseHandler;
import de.jalvivik.util.FullGifDecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GifAnimationLoader {

	/**
	 * The instance is created on the first call to instance(), when the JVM initialises this
	 * holder class.
	 */
	private static class Holder {
		private final static GifAnimationLoader INSTANCE = new GifAnimationLoader();
	}

	public static GifAnimationLoader instance() {
		return Holder.INSTANCE;
	}

	/**
	 * At most one decode runs at a time; further tasks queue without limit, and with a core size
	 * of 0 the thread ends after 30 s idle.
	 */
	private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 1, 30,
																		 TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private final Handler myHandler = new Handler(Looper.getMainLooper());

	private final LruCache<String, GifAnimationDrawable> lruCache = new LruCache<>(50);

	public void clear() {
		lruCache.evictAll();
	}

	/**
	 * A URL still loading is also cloned from the cache; the clone registers with the shared state
	 * and starts when the frames arrive.
	 */
	public GifAnimationDrawable get(HttpClient client, final Resources resources, final String url) {
		GifAnimationDrawable drawable = lruCache.get(url);

		if (drawable != null) {
			return drawable.cloneDrawable();
		}

		final GifAnimationDrawable newDrawable = new GifAnimationDrawable();

		client.get(url, new HttpResponseHandler<Void>() {

			@Override
			protected HttpResponse<Void> newHttpResponse(String url, int responseCode, String responseMessage,
														 HttpURLConnection connection) {
				return new HttpResponse<Void>(url, responseCode, responseMessage, connection) {

					@Override
					protected void readFrom(final InputStream outerIn) throws IOException {
						// The task runs on the pool thread while readFrom blocks in task.get()
						// below, so the stream stays in use by the decoder until decoding ends.
						FutureTask task = new FutureTask<>(new Runnable() {

							@Override
							public void run() {
								InputStream tmpIn = null;
								try {
									// Reads through a 64 KiB buffer unless the stream is already
									// buffered.
									tmpIn = (outerIn instanceof BufferedInputStream)
											? outerIn : new BufferedInputStream(outerIn, 65536);

									final FullGifDecoder decoder = new FullGifDecoder();
									decoder.read(tmpIn);
									decoder.complete();

									int size = decoder.getFrameCount();
									final Drawable[] frames = new Drawable[size];
									final int[] durations = new int[size];

									for (int i = 0; i < size; i++) {
										frames[i] = new BitmapDrawable(resources, decoder.getFrame(i));
										durations[i] = decoder.getDelay(i);
									}

									// Posting to the main-thread handler makes starting and
									// invalidating the drawables happen there; a loop count of 1
									// makes the animation one-shot.
									myHandler.post(new Runnable() {
										@Override
										public void run() {
											newDrawable.loadFinished(decoder.getLoopCount() == 1, frames, durations);
										}
									});

									Log.d("GifAnimationLoader", "Finished loading " + url);
								} catch (Throwable e) {
									Log.e("GifAnimationLoader", "Failed loading", e);
								} finally {
									if (tmpIn != null) {
										try {
											tmpIn.close();
										} catch (IOException ignored) {
										}
									}
								}
							}
						}, null);

						threadPool.execute(task);

						try {
							task.get();
						} catch (InterruptedException | ExecutionException e) {
							e.printStackTrace();
						}
					}
				};
			}
		});

		// Later requests for this URL clone this entry instead of fetching again.
		lruCache.put(url, newDrawable);

		return newDrawable;
	}
}
