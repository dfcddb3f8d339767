/*
 * Routes every navigation request of the app. The public dispatch variants split off the URL
 * fragment and query and resolve relative paths. They then either hand the target to the OS, show
 * a native part that is only recorded in history, or fetch JSON from the server with screen-size
 * parameters appended. Server responses go through onSuccess, which handles session loss,
 * user-info reloads, flash messages, cache purges, redirects and the history entry before display
 * hands the JSON to the page's JavaScript. The history action (0, HISTORY_CLEAR or
 * HISTORY_REPLACE_LAST) is carried through the whole chain and applied only when an entry is
 * actually recorded. updateScreenSize should run before requests, or width and height are sent as
 * 0.
 */
package de.jalvivik.monorail;

import android.util.Log;

import de.jalvivik.http.HttpClient;
import de.jalvivik.http.HttpParams;
import de.jalvivik.http.HttpResponse;
import de.jalvivik.http.HttpResponseHandler;
import de.jalvivik.http.SerializableAsParams;
import de.jalvivik.http.SimpleHttpParams;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;
import de.jalvivik.json.parser.ParseException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Handles client-server request/response process, interprets the JSON response of a page
 * to dispatch page management to different classes
 */
final class MainDispatcher {
	/**
	 * History action that drops the last web entry before the new one is added; 0 means a plain
	 * append.
	 */
	static final int HISTORY_REPLACE_LAST = 2;
	/**
	 * History action that empties the whole history before the new entry is added.
	 */
	private static final int HISTORY_CLEAR = 1;

    private final MainActivity activity;

    /**
     * Screen size sent as __w and __h with every server request; both stay 0 until
     * updateScreenSize is called.
     */
    private int sentScreenWidth = 0;
    private int sentScreenHeight = 0;

	MainDispatcher(MainActivity activity) {
		this.activity = activity;
	}

    void updateScreenSize(int width, int height) {
        this.sentScreenWidth = width;
        this.sentScreenHeight = height;
    }

	/**
	 * The query and charset parameter are passed as non-null data, so internalDispatch leaves any
	 * query already inside baseUrl in the URL instead of moving it into the data.
	 */
	void dispatchToSearch(String query, String baseUrl) {
		MainMenu mainMenu = activity.mainMenu();
		if (mainMenu != null) {
			mainMenu.hide();
		}
		HttpParams data = new HttpParams("q", query, "_brix_detect_charset", MonoApplication.CHARSET_DETECTOR);
		dispatch(HttpClient.HttpMethod.GET, baseUrl, data, 0);
	}

	void dispatchEscaped(String template, String arg) {
		String url = template.replaceAll("#ARG#", Utils.urlEncode(arg));
		dispatch(url);
	}

    void dispatchToProfile(String nickname) {
        String url = "/hp/" + Utils.urlEncode(nickname) + "/";
        dispatch(url);
    }

	/**
	 * These three GET variants send no data and differ only in the history action they pass on.
	 */
	final InterceptResultType dispatch(String url) {
		return dispatch(HttpClient.HttpMethod.GET, url, null, 0);
	}

	final InterceptResultType dispatchReplace(String url) {
		return dispatch(HttpClient.HttpMethod.GET, url, null, HISTORY_REPLACE_LAST);
	}

	final InterceptResultType dispatchRoot(String url) {
		return dispatch(HttpClient.HttpMethod.GET, url, null, HISTORY_CLEAR);
	}

	/**
	 * With no uiHelper nothing is prepared and ABORT is returned. Redirects from onSuccess also
	 * pass through here, so each redirect prepares another forward navigation.
	 */
	private InterceptResultType dispatch(HttpClient.HttpMethod method, String url, Object data, int historyActionParam) {
		if (this.activity.uiHelper == null) {
			return InterceptResultType.ABORT;
		}
		this.activity.uiHelper.prepareNavigation(NavigationType.FORWARD);
		return internalDispatch(method, url, data, historyActionParam);
	}

	/**
	 * Outcome of a dispatch, both for the caller and for interceptLoad's decision.
	 */
	enum InterceptResultType {
		/**
		 * Stop load.
		 */
		ABORT,
		/**
		 * Continue to process.
		 */
		PASS,
		/**
		 * Load only part of page, far-end part of URL is remembered only.
		 */
		HISTORY_ONLY,
		/**
		 * Send URL to OS
		 */
		SEND_TO_OS
	}

	final InterceptResultType internalDispatch(HttpClient.HttpMethod method, String url,
                                               Object data, final int historyActionParam) {
		/*
		 * Strip and remember URL fragment
		 */
		url = url.trim();
		// Only the first '#' splits: "/mail#top" gives url "/mail" and fragment "top", while a
		// bare "#top" leaves an empty url and aborts.
		int hashPos = url.indexOf('#');
		String fragment = null;
		if (hashPos != -1) {
			fragment = url.substring(hashPos+1);
			url = url.substring(0, hashPos);
			if (url.length() == 0) {
				return InterceptResultType.ABORT;
			}
		}

		return internalDispatch(method, url, fragment, data, historyActionParam);
	}

	/**
	 * Dispatch given url, data and fragment do proper client json request or part display functions.
	 * Parameter historyActionParam specifies control of history management
	 *
	 * @param method the HTTP method.
	 * @param url the local url part, may also be a full url to a external domain.
	 * @param fragment an optional hash part.
	 * @param data a String or HttpParams instance containing the data to be posted.
	 * @param historyActionParam 0, {@link #HISTORY_CLEAR} or {@link #HISTORY_REPLACE_LAST}
	 */
	private InterceptResultType internalDispatch(HttpClient.HttpMethod method, String url, String fragment,
			Object data, final int historyActionParam) {

		url = url.trim();
		// Only data-less GETs move the query into data: "/chat/open?name=ab" becomes url
		// "/chat/open" with data "name=ab". POST URLs keep their '?'.
		if (method == HttpClient.HttpMethod.GET && data == null) {
			int questionMarkPos = url.indexOf('?');
			if (questionMarkPos != -1) {
				data = url.substring(questionMarkPos + 1);
				url = url.substring(0, questionMarkPos);
			}
		}

		// Empty string so the later type check accepts it and the request carries only the __spa
		// parameters.
		if (data == null)
			data = "";

		// Defaults apply to path-absolute URLs, which always count as https on the own host.
		String scheme = "https";
		String domain = MonoApplication.HOST;
		String requestUrl = url;
		String stringPosts;

		if (!url.startsWith("/")) {
			int colonPos = url.indexOf(':');
			if (colonPos == -1) {
				/* No scheme separator */
				requestUrl = activity.historyManager().baseUrl();
				/* "." means "reload the current page" */
				if (!url.equals(".")) {
					// Relative URLs resolve against the current base URL's directory: base
					// "/mail/inbox" and url "read" give "/mail/read". A base without '/' gives
					// "/read".
					int slashPos = requestUrl.lastIndexOf('/');
					String basePath = "";
					if (slashPos != -1) {
						basePath = requestUrl.substring(0, slashPos);
					}
					Log.d("MainDispatcher", "no scheme separator, basePath=" + basePath);
					requestUrl = basePath + "/" + url;
				}
			} else {
				scheme = url.substring(0, colonPos);
				url = url.substring(colonPos+1);
				if (!url.startsWith("//")) {
					return InterceptResultType.SEND_TO_OS;
				}
				url = url.substring(2);
				int slashPos = url.indexOf('/');
				if (slashPos == -1) {
					/* URL is protocol and domain only */
					domain = url;
					requestUrl = "";
				} else {
					domain = url.substring(0, slashPos);
					requestUrl = url.substring(slashPos);
				}
			}
		}

		// Only http(s) URLs on the own domain and outside /static/ continue to be loaded in-app.
		if (!("http".equals(scheme) || "https".equals(scheme))) {
			return InterceptResultType.SEND_TO_OS;
		}

		if (!MonoApplication.isOwnDomain(domain)) {
			return InterceptResultType.SEND_TO_OS;
		}

		if (requestUrl.startsWith("/static/")) {
			return InterceptResultType.SEND_TO_OS;
		}

        /*
		 * check if url to intercept, to simply remember and
		 * don't change or update pager
		 */

        Log.d("MainDispatcher", "Should dispatch to "+method+" "+requestUrl+"?"+data+"#"+fragment);

		// Any SerializableAsParams, including HttpParams, is flattened to a string for the history
		// entry. The original object is still passed to request.
		if (data instanceof String) {
			stringPosts = (String) data;
		} else if (data instanceof SerializableAsParams) {
			stringPosts = ((SerializableAsParams) data).getParamString();
			Log.d("MainDispatcher","stringParams from SerializableAsParams: "+stringPosts);
		} else {
			throw new IllegalArgumentException("Invalid data parameter: "+data);
		}

		activity.savePartState();

		// This entry is kept only for native parts. interceptLoad may set its title, and its flag
		// is false while fresh server entries use true.
		final HistoryManager.WebEntry oldEntry = new HistoryManager.WebEntry(method, requestUrl, stringPosts, fragment, "", false);
		// SEND_TO_OS and ABORT go back to the caller untouched. A native part is shown, the web
		// view renders an empty page and the history action is applied before the entry is added.
		// PASS falls through to the network request.
		final InterceptResult result = interceptLoad(method, requestUrl, stringPosts, oldEntry);
		switch (result.type) {
			case SEND_TO_OS:
			case ABORT:
				return result.type;
			case HISTORY_ONLY: {
                activity.showWebPart(result.part, oldEntry);
                activity.setCurrentUrl(requestUrl);
                activity.callJs("AppInterface.renderEmptyPage(" + JSONValue.quote(requestUrl) + ");");
                if (historyActionParam == HISTORY_CLEAR) {
                    activity.historyManager().clear();
                } else if (historyActionParam == HISTORY_REPLACE_LAST) {
                    activity.historyManager().forgetWebEntry();
                }
                activity.historyManager().add(oldEntry);
                return result.type;
			}
			default:
				break;
		}

		// oldEntry is null here, which tells onSuccess that this is a fresh load that must create
		// its own history entry.
		request(method, requestUrl, data, fragment, null, historyActionParam);
		return InterceptResultType.PASS;
	}

	/**
	 * Replays a history entry. Cached JSON is reused without a request. Because oldEntry is
	 * non-null, onSuccess skips flash, uncache and history changes, and display restores the
	 * scroll position and form.
	 */
	void redisplay(final HistoryManager.WebEntry oldEntry, final int historyActionParam) {
		Log.d("MainDispatcher", "redisplay");

		InterceptResult result = interceptLoad(oldEntry.method, oldEntry.url, oldEntry.params, oldEntry);
		switch (result.type) {
			case ABORT:
				break;
			case HISTORY_ONLY:
				activity.showWebPart(result.part, oldEntry);
				activity.setCurrentUrl(oldEntry.url);
				activity.callJs("AppInterface.renderEmptyPage(" + JSONValue.quote(oldEntry.url) + ");");
				break;
			case SEND_TO_OS:
			case PASS:
				if (oldEntry.cachedData != null) {
					onSuccess(oldEntry.method, oldEntry.url, oldEntry.params,
							oldEntry.fragment, oldEntry.cachedData, oldEntry,
							historyActionParam);
				} else {
					request(oldEntry.method, oldEntry.url, oldEntry.params,
							oldEntry.fragment, oldEntry, historyActionParam);
				}
				break;
		}
	}

	private void request(final HttpClient.HttpMethod method, final String path,
                         final Object data, final String fragment,
                         final HistoryManager.WebEntry oldEntry, final int historyActionParam) {
        // No user info means no request and no error message.
        if (activity.getUserInfo() == null) {
            return;
        }

        final SerializableAsParams params;
        final String paramsToStore;

        if (data instanceof HttpParams) {
            params = new HttpParams((HttpParams) data);
            // The parameters are stored before __spa, __w and __h are added, so history keeps only
            // the page's own parameters.
            paramsToStore = params.getParamString();
            ((HttpParams)params).put("__spa", "2");
            ((HttpParams)params).put("__w", sentScreenWidth);
            ((HttpParams)params).put("__h", sentScreenHeight);
        } else if (data instanceof String) {
            paramsToStore = (String)data;
            /*
             * Copy POST data to params, add __spa but replace existing __spa params.
			 */
            String spaParams = "__spa=2;__w="+sentScreenWidth+";__h="+sentScreenHeight;
            String updatedData;
            /*
             * Empty data gets only the __spa params
			 */
            if ("".equals(data))
                updatedData = spaParams;
            else
                updatedData = paramsToStore.replaceAll("__(?:spa|w|h)=\\d+(?:[&;]|$)", "") + "&" + spaParams;
            params = new SimpleHttpParams(updatedData);
        } else {
            throw new IllegalArgumentException("Invalid data parameter: "+data);
        }

        HttpClient httpClient = MonoApplication.httpClient();

		// Only the path is used. The host always comes from BASE_URL, even when the dispatched URL
		// named another own domain.
		Future<HttpResponse<String>> future = httpClient.request(method, MonoApplication.BASE_URL+path,
                params, new HttpResponseHandler<String>() {
                    @Override
                    public void onSuccess(HttpResponse<String> response)
                    {
                        // Status 400 or higher shows the status message. Otherwise the raw
                        // response text is passed on as cachedData.
                        if (response.statusCode >= 400) {
                            MainDispatcher.this.onError(response.statusMessage);
                        } else {
                            MainDispatcher.this.onSuccess(method, path, paramsToStore, fragment, response.content,
                                    oldEntry, historyActionParam);
                        }
                    }

                    @Override
                    public void onException(Throwable e) {
                        super.onException(e);
                        // IOExceptions count as plain network trouble. Other Exceptions are also
                        // passed to warn, and Errors are not. Every failure ends in the network
                        // toast.
                        if (e instanceof Exception && !(e instanceof IOException)) {
                            activity.warn(e);
                        }
                        MainDispatcher.this.onNetworkError();
                    }

        }, activity);

		// The loading dialog is tied to the request's future.
		activity.showLoadingDialog(future);
	}

	private void onSuccess(final HttpClient.HttpMethod method, final String path,
			final String params, final String fragment, final Object cachedData,
			final HistoryManager.WebEntry oldEntry, final int historyActionParam) {

		if (activity.isFinishing())
			return;

        final JSONObject result;
		// cachedData is the raw response string or an already parsed JSONObject from history. A
		// parse failure or a non-object JSON shows the generic error, and a non-object is also
		// reported as a bug.
		if (cachedData instanceof String) {
            try {
                result = (JSONObject) JSONValue.parseWithException((String)cachedData);
            } catch (ParseException e) {
                e.printStackTrace();
                onError(activity.getString(R.string.error_generic));
                return;
            } catch (ClassCastException e) {
                MonoApplication.reportBug("ClassCastException " + e + ", path=" + path + ", result was " + cachedData);
                onError(activity.getString(R.string.error_generic));
                return;
            }
		} else if (cachedData instanceof JSONObject) {
            result = (JSONObject)cachedData;
        } else {
            throw new IllegalArgumentException();
        }

        UserInfo userInfo = activity.getUserInfo();
        if (userInfo == null) {
            return;
        }

		// session 0 means the server lost the login. After relogin the same request is repeated
		// with the stored parameters, so the __spa values are added again.
		if (result.optInt("session", -1) == 0) {
			activity.debug("session=0 in request for " + path);

			activity.relogin(0, new Runnable() {
                @Override
                public void run() {
                    request(method, path, params, fragment, oldEntry, historyActionParam);
                }
            });

			return;
		}

		final String reload = result.optString("reload", null);
		if (reload != null) {
            Log.d("MainDispatcher","reload: "+reload);
			// "badges" only refreshes user info. Every other reload value, including "all" and
			// "images", runs a full setup. Only one of the reload, reload_home and badges branches
			// runs, and missing badge counts are passed as -1.
			if ("all".equals(reload)) {
				userInfo.setup();
			} else if ("badges".equals(reload)) {
				userInfo.updateUserInfo();
			} else if ("images".equals(reload)) {
				userInfo.setup();
			} else {
				userInfo.setup();
			}
		} else if (result.optInt("reload_home", 0) == 1) {
            Log.d("MainDispatcher","reload_home");
			userInfo.updateUserInfo();
		} else if (result.has("badges")) {
            final JSONObject badges = result.getJSONObject("badges");
            userInfo.setBadges(badges.optInt("stream", -1), badges.optInt( "mail", -1));
        }

		// Flash messages and cache purges apply only to fresh loads, so replays never repeat them.
		// uncache wins over purge.
		if (oldEntry == null) {
			if (result.has("flash")) {
				final String message = result.optString("flash", null);
				if (message != null) {
					activity.toast(message);
				}
			}

			if (result.has("uncache")) {
				activity.historyManager().uncache(result.get("uncache"));
			} else if (result.has("purge")) {
				activity.historyManager().uncache(result.get("purge"));
			}
		}

		final String redirect = result.optString("redirect", null);

		// Follows the redirect with the same history action and does not record the redirecting
		// response. A fragment is carried over when the redirect has none: redirect "/x" with
		// fragment "top" opens "/x#top". A target outside the app is opened by the OS after the
		// dialog is dismissed.
		if (redirect != null) {
			Log.d("MainDispatcher","Redirect to "+redirect);
			InterceptResultType it;
			String destination;
			if (fragment != null && redirect.indexOf('#') == -1) {
				it = internalDispatch(HttpClient.HttpMethod.GET, redirect,
						fragment, null, historyActionParam);
				destination = redirect + "#" + fragment;
			} else {
				it = dispatch(HttpClient.HttpMethod.GET, redirect, null, historyActionParam);
				destination = redirect;
			}
			if (it == InterceptResultType.SEND_TO_OS) {
				activity.dismissProgressDialog();
				Utils.dispatchToOS(activity, destination);
			}
			return;
		}

		// Fresh loads record history here. The server's "replace-history" flag also replaces the
		// last entry, and HISTORY_CLEAR takes precedence over both.
		if (oldEntry == null) {
			if (historyActionParam == HISTORY_CLEAR) {
				activity.historyManager().clear();
			} else if (historyActionParam == HISTORY_REPLACE_LAST
					|| result.has("replace-history")) {
				activity.historyManager().forgetWebEntry();
			}
			final HistoryManager.WebEntry newEntry = new HistoryManager.WebEntry(method, path, params, fragment,
                    result.optString("title", null), true);

			// A nonzero nocache keeps the data out of the entry, so redisplay must request the
			// page again. The stored value may still be the unparsed string.
			if (result.optInt("nocache", 0) == 0) {
				newEntry.cachedData = cachedData;
			}

			activity.historyManager().add(newEntry);
            Log.d("MainDispatcher",result.toJSONString());
		}

		display(result, path, fragment, oldEntry);
	}

	public void display(JSONObject result, String path) {
        display(result, path, null, null);
	}

    public void display(JSONObject result, String path, String fragment) {
        display(result, path, fragment, null);
    }

	private void display(final JSONObject result, final String path, final String fragment,
			final HistoryManager.WebEntry oldEntry) {

		// Does nothing after shutdown. Otherwise it marks the load finished, updates the URL and
		// top navigation, and then lets the JavaScript renderPage draw the JSON. Scroll position
		// and cached form are passed only for replays.
		if (activity.isShutdown()) {
			return;
		}

		activity.webLoadFinished();
		activity.setCurrentUrl(path);

		activity.uiHelper().setupTopNavigation(result);

        activity.callJs(new StringBuilder("AppInterface.renderPage(")
                .append(result.toJSONString()).append(", ")
                .append(JSONValue.quote(path)).append(", ")
                .append(JSONValue.quote(fragment)).append(", ")
                .append(oldEntry != null ? oldEntry.scrollPosition : "null").append(", ")
                .append(oldEntry != null ? JSONValue.quote(oldEntry.cachedForm) : "null")
                .append(");").toString());
    }

    /**
	 * Method is called when request caused an error
	 * 
	 * @param message
	 */
	private void onError(String message) {
		if (activity.isFinishing())
			return;

		// A null message, "not found" or "gone" (in any case) is replaced by the localized
		// not-found text.
		if (message == null ||
            message.equalsIgnoreCase("not found") ||
            message.equalsIgnoreCase("gone")) {
			message = activity.getString(R.string.error_not_found);
		}

		activity.dismissProgressDialog();
		activity.toast(message);
	}

	private void onNetworkError() {
		if (activity.isFinishing())
			return;

		activity.dismissProgressDialog();
		activity.toast(activity.getString(R.string.error_on_network));
	}

	/**
	 * offers possibility to intercept page load (other Activity) and remember
	 * rest of url as part of history, but not stay on this part in pager;
	 * PASS is returned if the page is to be loaded normally
	 */
	private InterceptResult interceptLoad(HttpClient.HttpMethod method,
                                          String path, String query, HistoryManager.WebEntry entry) {

        // The checks run in order and the first matching path wins. Without user info everything
        // aborts.
        UserInfo userInfo = activity.getUserInfo();
        if (userInfo == null) {
            return InterceptResult.ABORT;
        }

		if ("/home".equals(path)) {
			entry.title = "Startseite";
			return new InterceptResult(new PartHome(activity, entry));
		}

		if ("/logout".equals(path)) {
			Map<String, String> argMap = Utils.urlParameters(query);
			String urlSecret = argMap.get("secret");

			// Logout happens only when the URL's secret equals the user's. Either way the load is
			// aborted.
			if (urlSecret != null && urlSecret.equals(userInfo.getSecret())) {
				activity.logout();
			}
			return InterceptResult.ABORT;
		}

		// Root and login paths are never loaded in-app.
		if ("".equals(path) || "/".equals(path) || "/login".equals(path) || "/loggedin".equals(path)) {
			return InterceptResult.ABORT;
		}

		if (path.equals("/mobile/friends")) {
            entry.title = "Freundesliste";
			return new InterceptResult(new PartFriends(activity));
		}

		if (path.equals("/chat/") || path.equals("/chat/index")) {
            entry.title = "Chatraum-Liste";
			return new InterceptResult(new PartChat(activity));
		}

		if (path.equals("/chat/open")) {
			Map<String, String> argMap = Utils.urlParameters(query);
			String roomName = argMap.get("name");
			if (roomName != null) {
				// The room name arrives hex-encoded. Type "dia" opens a dialog, and any other type
				// joins the room. The load aborts even when no name is given.
				roomName = Utils.fromHex(roomName);
				if ("dia".equals(argMap.get("type"))) {
					activity.startDialog(roomName);
				} else {
					activity.joinRoom(roomName, roomName);
				}
			}

			return InterceptResult.ABORT;
		}

        if (path.equals("/image/upload") || path.equals("/image/photo-upload")) {
            // The query is re-attached for the upload activity, for example
            // "/image/upload?album=3".
            path = path + "?" + query;
            activity.startImageUploadActivity(path);
            return InterceptResult.ABORT;
        }

        if (path.equals("/mail/create")) {
            Map<String,String> argMap = Utils.urlParameters(query);
            // A submitted POST goes to the server. Any other request opens the native mail editor
            // with the parsed arguments.
            if (method == HttpClient.HttpMethod.POST && argMap.containsKey("submit")) {
                /* Mail was sent */
                return InterceptResult.PASS;
            }

            entry.title = "Mail schreiben";
            return new InterceptResult(new PartMailWrite(activity, argMap));
        }

		return InterceptResult.PASS;
	}

	/**
	 * Pairs an outcome with the native part to show. The part constructor always means
	 * HISTORY_ONLY, while the shared ABORT and PASS constants carry no part.
	 */
	private static class InterceptResult {
		static final InterceptResult ABORT = new InterceptResult(InterceptResultType.ABORT);
		static final InterceptResult PASS = new InterceptResult(InterceptResultType.PASS);

        final InterceptResultType type;
        final Part part;

		InterceptResult(Part part) {
			this.type = InterceptResultType.HISTORY_ONLY;
			this.part = part;
		}

		InterceptResult(InterceptResultType type) {
			this.part = null;
			this.type = type;
		}
	}
}
