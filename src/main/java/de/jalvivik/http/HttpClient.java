/*
 * Runs GET and POST requests on a pool of four threads. Each `HttpRequest` is wrapped in a
 * `FutureTask` whose `done()` reports success, failure or cancellation to the caller's handler on
 * the Android main thread. Requests may be grouped under a context object so that `cancelRequests`
 * can stop them together; the grouping is kept in a weak map guarded by its own monitor. All
 * connections go through one static OkHttp client, so its cache and connect timeout are shared by
 * every `HttpClient` instance.
 */
package de.jalvivik.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpClient {
	private static final String TAG = "HttpClient";
	
	/**
	 * Used by `ContentType` when a response names no charset.
	 */
	public static String defaultCharset = "UTF-8";
	
	private static final OkHttpClient okHttpClient = new OkHttpClient();

	private static final OkUrlFactory okUrlFactory;
	
	/**
	 * In milliseconds; copied onto each new connection in `openUrlConnection`.
	 */
	public int connectTimeout = 30000;
	
	public int readTimeout = 30000;
	
	/**
	 * Added to every connection that `openUrlConnection` opens.
	 */
	public final Map<String, String> defaultHeaders = new HashMap<>();
	
	// create thread pool: up to 4 requests run at once, idle threads end after 30 seconds
	private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
			4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	{
		// Core threads also end after 30 seconds idle, so an unused client keeps no threads alive.
		threadPool.allowCoreThreadTimeOut(true);
	}
	
	/**
	 * Context keys are held weakly: once a context is otherwise unreachable, its entry and its
	 * task list can be dropped.
	 */
	private final WeakHashMap<Object, List<FutureTask<?>>> requestsPerContext = new WeakHashMap<>();
	
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	static {
		// route all URL connections through OkHttp
		okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
		okUrlFactory = new OkUrlFactory(okHttpClient);
		// The JVM accepts this factory only once; a second call throws an `Error`, so the class
		// fails to load if a factory was already set.
		URL.setURLStreamHandlerFactory(okUrlFactory);
	}
	
	public enum HttpMethod {
		GET, POST
	}
	
	public void installDiskCache(File cacheDir) {
		// The cache is skipped silently if the directory isn't writable. The limit is 104,857,600
		// bytes, and the cache is set on the shared static client.
		if (cacheDir.canWrite()) {
			final long defaultMaxSize = 1024 * 1024 * 100; // 100MB

			try {
				Cache responseCache = new Cache(cacheDir,
						defaultMaxSize);

				okHttpClient.setCache(responseCache);
				
				Log.d(TAG, "Current response cache size: " + responseCache.getSize()/1024 + "KB");
			} catch (IOException e) {
				Log.w(TAG, "Could not use http cache: " + e);
			}
		}
	}
	
	public static OkHttpClient okHttpClient() {
		return okHttpClient;
	}
	
	public <T> Future<HttpResponse<T>> get(
			String url,
			HttpResponseHandler<T> responseHandler) {
		return get(url, null, null, responseHandler);
	}
	
	public <T> Future<HttpResponse<T>> get(
			String url,
			SerializableAsParams params,
			HttpResponseHandler<T> responseHandler) {
		return get(url, params, null, responseHandler);
	}
	
	public <T> Future<HttpResponse<T>> get(
			String url,
			SerializableAsParams params,
			Object context,
			HttpResponseHandler<T> responseHandler) {
		return request(HttpMethod.GET, url, params, responseHandler, context);
	}
	
	public <T> Future<HttpResponse<T>> post(
			String url,
			SerializableAsParams params,
			HttpResponseHandler<T> responseHandler) {
		return post(url, params, null, responseHandler);
	}
	
	public <T> Future<HttpResponse<T>> post(
			String url,
			SerializableAsParams params,
			Object context,
			HttpResponseHandler<T> responseHandler) {
		return request(HttpMethod.POST, url, params, responseHandler, context);
	}
	
	public <T> Future<HttpResponse<T>> request(
			HttpMethod method,
			String url,
			SerializableAsParams params,
			final HttpResponseHandler<T> responseHandler,
			final Object context) {
		// The task is registered under its context before it is submitted. Otherwise it could
		// finish, and `done()` could try to remove it, before it was ever added.
		HttpRequest<T> httpRequest = new HttpRequest<T>(this, method, url, params, responseHandler);
		
		FutureTask<HttpResponse<T>> future = new FutureTask<HttpResponse<T>>(httpRequest) {
			@Override
			protected void done() {
				HttpResponse<T> response;
				
				// `done()` runs on the pool thread, or on the cancelling thread after a cancel, so
				// the callbacks are posted to the main thread.
				if (context != null) {
					removeRequestPerContext(context, this);
				}
				
				if (responseHandler == null) {
					return;
				}
				
				// test if there was an exception (but not a cancellation)
				if (!isCancelled()) {
					response = null;
					boolean success = true;
					
					try {
						// The task has already completed here, so `get()` returns at once or
						// throws its stored exception.
						response = get();
					} catch (InterruptedException | CancellationException e) {
						success = false;
					} catch (ExecutionException ee) {
						// The cause is the exception thrown by `HttpRequest.call`, such as an
						// `HttpResponseException` for a 5xx status.
						final Throwable rethrow = ee.getCause();
						
						if (!isCancelled()) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									responseHandler.onException(rethrow);
								}
							});
						}
						
						return;
					} catch (Throwable t) {
						Log.w(TAG, "Unexpected throwable received", t);
						
						if (!isCancelled()) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									responseHandler.onException(t);
								}
							});
						}
					}
					
					// The response can be null if the request thread was interrupted, because
					// `HttpRequest` then returns null.
					if (success && !isCancelled()) {
						final HttpResponse<T> passOnResponse = response;
						
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								responseHandler.onSuccess(passOnResponse);
							}
						});
						
						return;
					}
				}
				
				if (isCancelled()) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							responseHandler.onCancelled();
						}
					});
				}
			}
		};
		
		if (context != null) {
			addRequestPerContext(context, future);
		}
		
		// The queue is unbounded, so tasks beyond the four running ones wait in order.
		threadPool.execute(future);
		
		return future;
	}
	
	public HttpResponse<String> syncGet(String url, SerializableAsParams params) {
		return syncGet(url, params, String.class);
	}
	
	public <T> HttpResponse<T> syncGet(String url, SerializableAsParams params,
			Class<T> responseClass) {
		return syncRequest(HttpMethod.GET, url, params, responseClass);
	}
	
	public HttpResponse<String> syncPost(String url, SerializableAsParams params) {
		return syncPost(url, params, String.class);
	}
	
	public <T> HttpResponse<T> syncPost(String url, SerializableAsParams params,
			Class<T> responseClass) {
		return syncRequest(HttpMethod.POST, url, params, responseClass);
	}
	
	public <T> HttpResponse<T> syncRequest(
			HttpMethod method,
			String url,
			SerializableAsParams params,
			Class<T> responseClass) {
		// Passes no handler and no context, then blocks the calling thread until the task ends. A
		// failure is rethrown as a `RuntimeException` wrapping its cause.
		Future<HttpResponse<T>> future = request(method, url, params, null, null);
		try {
			return future.get();
		} catch (InterruptedException ie) {
			Log.d(TAG, ie.toString());
			throw new RuntimeException(ie);
		} catch (ExecutionException ee) {
			Log.d(TAG, ee.toString());
			throw new RuntimeException(ee.getCause());
		}
	}
	
	public HttpURLConnection openUrlConnection(URL url) {
		// Opens through the OkHttp factory, then adds the default headers and this instance's
		// timeouts.
		HttpURLConnection con = okUrlFactory.open(url);
		
		for (Map.Entry<String, String> entry : defaultHeaders.entrySet()) {
			con.addRequestProperty(entry.getKey(), entry.getValue());
		}
		
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		
		return con;
	}
	
	public void cancelRequests(Object context, boolean mayInterruptRunning) {
		// Cancelling calls each task's `done()` on this thread, and `done()` locks the same
		// monitor to remove the task. The lock is reentrant, so that removal does not block.
		synchronized (requestsPerContext) {
			List<FutureTask<?>> futures = requestsPerContext.get(context);
			
			if (futures != null) {
				try {
					// A cancelled task's done() removes it from this list, so a copy is iterated.
					for (FutureTask<?> task : new ArrayList<FutureTask<?>>(futures)) {
						task.cancel(mayInterruptRunning);
					}
				} catch (ConcurrentModificationException cme) {
					// ignore
				} catch (NoSuchElementException nse) {
					// ignore
				}
			}
			
			// The entry is removed after cancelling, so requests added later under the same
			// context start a new list.
			requestsPerContext.remove(context);
		}
	}
	
	/**
	 * Creates the context's list on first use.
	 */
	private void addRequestPerContext(Object context, FutureTask<?> future) {
		synchronized (requestsPerContext) {
			List<FutureTask<?>> futures = requestsPerContext.get(context);
			
			if (futures == null) {
				futures = new LinkedList<FutureTask<?>>();
				requestsPerContext.put(context, futures);
			}
			
			futures.add(future);
		}
	}
	
	private void removeRequestPerContext(Object context, FutureTask<?> future) {
		synchronized (requestsPerContext) {
			List<FutureTask<?>> futures = requestsPerContext.get(context);
			
			if (futures != null) {
				// An emptied list stays in the map until `cancelRequests` removes it or the
				// context is collected.
				futures.remove(future);
			}
		}
	}
}
