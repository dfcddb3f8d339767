/*
 * Runs the logged-in main screen: a web view plus native dialog and chatroom parts, with
 * navigation kept in a HistoryManager and URLs routed through a MainDispatcher. onCreate sets up
 * the UI only when user info exists; otherwise it logs out to the login screen. Once the page
 * calls afterAppLaunch, the activity sends credentials, opens a pending start URL or the top of
 * the history, runs scripts held until then, marks the web app ready and starts the chat service.
 * Server calls go through requestApi, which adds the session id, shows the refresh spinner and
 * logs in again when the session is reported invalid. The alreadyLoggedOut flag, set by logout and
 * onDestroy, makes most later callbacks return early.
 */
package de.jalvivik.monorail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.http.HttpClient;
import de.jalvivik.http.HttpParams;
import de.jalvivik.http.HttpResponse;
import de.jalvivik.http.JSONWrapper;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.http.StringResponseHandler;
import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;
import de.jalvivik.monorail.chat.ChatService;
import de.jalvivik.monorail.chat.ChatroomData;
import de.jalvivik.monorail.chat.DialogData;
import de.jalvivik.widget.GifAnimationLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.acra.ACRA;

public final class MainActivity extends BasicActivity {
	@SuppressLint("StaticFieldLeak")
	public static MainActivity instance;

	/**
	 * Script run once in afterAppLaunch and then cleared.
	 */
	public static String JS_PATCH;
	/**
	 * Route that waits for the web app. afterAppLaunch or onNewIntent clears it after dispatching
	 * it. While it is non-null, onResume skips its menu and history handling and onActivityResult
	 * hides the menu.
	 */
	public static String URL_AFTER_START;

	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on the image uploader
	 * code.
	 */
	private static final int RETURN_FROM_IMAGEUPLOADER = 1;
	private static final int RETURN_FROM_IMAGECHOOSER = 2;
	static final int RETURN_FROM_PAYMENT = 3;

	private final HistoryManager historyManager = new HistoryManager();
	private final MainDispatcher mainDispatcher = new MainDispatcher(this);
	/**
	 * Assigned only in onCreate, and only when user info exists. Holds the keys login_to_chat,
	 * menu_learnt and pushflags.
	 */
	SharedPreferences prefs;
	boolean isStopped = false;
	/**
	 * Loaded from menu_learnt in onStart. While it is false, onResume keeps opening the menu.
	 */
	boolean menuLearnt = false;
	/**
	 * Scripts that callJs received before the web app was ready. afterAppLaunch evaluates them in
	 * order. The field is null when nothing is queued.
	 */
	private List<String> queuedJsCalls;
	/**
	 * Runs once when a chat state that is online arrives in onSpinEvent, and is then cleared.
	 * connectToChat and onlineCheck set it.
	 */
	private Runnable afterLoginRun;
	private MainMenu mainMenu;
	UiHelper uiHelper;
	MonoWebView webView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if( !isTaskRoot() ) {
            final String action = intent.getAction();

            // this may happen if the app was backgrounded and the launcher intent started
            // a second instance of this activity (additional tasks should be finished immediately)
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                warn("MainActivity was not task root");
                finish();
                return;
            }
        }

        // Stays false until afterAppLaunch, so callJs queues scripts and checkUnhandledIntent
        // defers intents until the page has loaded.
        webAppReady = false;

        UserInfo userInfo = getUserInfo();
        // When the application holds no user info, the copy written by onSaveInstanceState is
        // restored and stored back in the application.
        if(savedInstanceState != null && userInfo == null) {
            userInfo = savedInstanceState.getParcelable("userInfo");
            MonoApplication.instance.setUserInfo(userInfo);
        }

        // Without user info the activity logs out and skips all setup, so prefs, uiHelper,
        // mainMenu and webView stay null. The null checks throughout the class depend on this.
        if(userInfo == null) {
        	callLoginActivity("onCreate");
        } else {
			setContentView(R.layout.activity_main);
			final ActionBar actionBar;
			final Toolbar toolbar;

			toolbar = (Toolbar) findViewById(R.id.toolbar);
			try {
				setActionBar(toolbar);
			} catch(final Exception e) {
				MonoApplication.reportException("setSupportActionBar", e);
			}
			actionBar = getActionBar();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setTitle(R.string.app_name);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Private preferences file used for the chat and menu flags.
			this.prefs = getSharedPreferences("spin.de.Main", Context.MODE_PRIVATE);
			this.uiHelper = new UiHelper(this, toolbar);

			this.mainMenu = new MainMenu(this, toolbar, userInfo);

			// Closes any earlier dialog before showing the logging-in progress dialog.
			// dismissProgressDialog closes that one later. Failures while showing it are ignored.
			dismissProgressDialog();

			try {
				progressDialog = ProgressDialog.show(this, "", getString(R.string.status_logging_in));
			} catch(Throwable t) {
				// ignore...
			}

			// The web view must exist before the saved history and UI state are restored into it.
			webView = uiHelper.setupWebView();

			if(savedInstanceState != null) {
				historyManager.onRestoreInstanceState(savedInstanceState);
				uiHelper.onRestoreInstanceState(savedInstanceState);
			}

			// The chat button shows offline until a ChatService state arrives.
			mainMenu.setChatButtonState(ChatService.State.OFFLINE);

			// Kept for checkUnhandledIntent, which handles it only after the web app is ready.
			unhandledIntent = intent;

			// Creates the payment helper with request code 1 and no stats. Later calls do nothing
			// while the helper exists.
			startPaymentHelper(1, null);
			needsPermissions();

			// Push registration is queued only when Play services report success.
			if(checkPlayServices()) {
				debug("calling GcmRegistrationIntentService");
				GcmRegistrationIntentService.enqueueWork(this, new Intent(this, GcmRegistrationIntentService.class));
			}

            MonoApplication.leaveBreadcrumb("MainActivity.onCreate finished");
        }
    }

    @Override
    void warn(final String msg) {
        // Prefixes every warning with the current URL so logs show where it happened.
        super.warn("url: " + currentUrl + " - " + msg);
    }

	private void callLoginActivity(final String where) {
    	// Missing user info counts as fatal: the warning names the lifecycle step, and logout
    	// sends the user to the login screen.
    	warn("MainActivity was missing UserInfo in " + where);
        logout();
    }

    private void sendCredentialsToJavaScript() {
        final UserInfo userInfo = getUserInfo();
        final MonoWebView webView = this.webView;

        if(userInfo != null && webView != null) {
        	// The script's guard makes it do nothing when the page has not defined SpinApp.Session
        	// yet.
        	webView.evaluateJavascript("if(window.SpinApp&&SpinApp.Session)SpinApp.Session.setCredentials(" +
                    userInfo.getJSONLoginInfo() + ");");
        }
    }

    // =====================================================================

    private void relogin() {
    	// Plain re-login with no follow-up action.
    	relogin(0, null);
	}

	void reloginAndRetry() {
    	// After a successful re-login, the top history entry is shown again so the interrupted
    	// page reloads.
    	debug("reloginAndRetry()");
		relogin(0, new Runnable() {
			@Override
			public void run() {
				redisplayHistoryTop();
			}
		});
	}

	void relogin(final int attempt, final Runnable onFinish) {
		// Logs in again with the stored login and password. Success requires a username in the
		// response; any other response logs out. Exceptions retry after one second. For example,
		// attempt 0 fails and schedules 1, then 2, then 3; if attempt 3 fails as well, the error
		// is toasted and the user is logged out, so there are four tries in total.
		debug("relogin(" + attempt + ")");

		final UserInfo userInfo = getUserInfo();
		// With no user info there is nothing to log in with, and onFinish never runs.
		if(userInfo == null) {
			return;
		}

		MonoApplication.instance.login(this, userInfo.getLogin(), userInfo.getPassword(), new JsonResponseHandler() {
			@Override
			public void onSuccess(final JSONObject responseJSON) {
				if(responseJSON.has("username")) {
					// Listeners hear about the new credentials before the page receives them and
					// before onFinish runs.
					EventBus.instance.post(Event.Simple.CREDENTIALS_CHANGED);
					sendCredentialsToJavaScript();

					if(onFinish != null) {
						onFinish.run();
					}
				} else {
					logout();
				}
			}

			@Override
			public void onException(final Throwable t) {
				final Handler myHandler = MainActivity.this.myHandler;
				// Retries stop once logout has started or onDestroy has nulled the handler.
				if(!alreadyLoggedOut && myHandler != null) {
					// 'attempt' is zero-based
					if(attempt < 3) {
						myHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								relogin(attempt + 1, onFinish);
							}
						}, 1000);
					} else {
						toast(t.toString());
						logout();
					}
				}
			}

			@Override
			public void onCancelled() {
				// A cancelled login is treated like a failed one.
				logout();
			}
		});
	}

    // ===================================================================

	private Intent unhandledIntent;

	@Override
	public void onNewIntent(final Intent intent) {
		// The new intent replaces any intent still waiting. Its extras are not read here;
		// checkUnhandledIntent reads them later, from onResume.
		debug("onNewIntent");

		// A start URL already waiting is dispatched at once when the page is ready.
		if(webAppReady) {
			if(URL_AFTER_START != null) {
				mainDispatcher.dispatchRoot(URL_AFTER_START);
				URL_AFTER_START = null;
			}
		}

		unhandledIntent = intent;
	}

	private boolean checkUnhandledIntent() {
		// Returns false and keeps the intent while the web app is not ready. Otherwise the intent
		// is consumed, and the method returns true for any action except when user info is
		// missing.
		final Intent intent = unhandledIntent;
		if(!webAppReady || intent == null) {
			return false;
		}

		unhandledIntent = null;

		if(MonoApplication.ACTION_FROM_NOTIFICATION.equals(intent.getAction())) {
			String userNameWithUnread = null;

			final UserInfo userInfo = getUserInfo();

			if(userInfo == null) {
				debug("UserInfo is null");
				return false;
			}

			// Starts from the user's top count and adds one only for the first unread dialog. For
			// example, a top count of 0 with two unread dialogs gives 1, which opens that first
			// dialog. A top count of 2 gives 3, which opens the menu.
			int numberOfUnreadUsers = userInfo.getTopCount();
			for(final DialogData dialogData : ChatService.dialogList()) {
				if(dialogData.isUnread() && userNameWithUnread == null) {
					userNameWithUnread = dialogData.name;
					numberOfUnreadUsers++;
				}
			}

			// A URL in the notification takes precedence over opening a dialog or the menu.
			final String urlAfterStart = intent.getStringExtra(MonoApplication.EXTRA_URL_AFTER_START);
			if(urlAfterStart != null) {
				if(webAppReady) {
					mainDispatcher.dispatchRoot(urlAfterStart);
				} else {
					URL_AFTER_START = urlAfterStart;
				}
			} else if(userNameWithUnread != null && numberOfUnreadUsers == 1) {
				showDialog(userNameWithUnread);
			} else if(numberOfUnreadUsers > 0) {
				final MainMenu mainMenu = this.mainMenu;
				if(mainMenu != null) {
					mainMenu.show();
				}
			}
		}

		return true;
	}

	// =======================================================================

    private void startChatService(final boolean forceLogin) {
		// Nothing is started after logout or while a ChatService instance already exists.
		if(alreadyLoggedOut) {
			return;
		}

        if(ChatService.instance != null) {
            return;
        }

        // A forced start ignores both the replaced-chat flag and the login_to_chat preference,
        // which defaults to true.
        if(forceLogin || (!chatReplaced && prefs.getBoolean("login_to_chat", true))) {
            debug("startChatService");

			// On API 24 and above, when background data is restricted the user is offered the
			// matching settings screen. The service is started in either case.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				final ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if(manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
					Utils.showConfirmation(this, getString(R.string.background_status),
							new Runnable() {
								@TargetApi(Build.VERSION_CODES.N)
								public void run() {
									final Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + getPackageName()));
									try {
										startActivity(intent);
									} catch(final Throwable t) {
										// ignore
									}
								}
							},
							null)   ;
				}
			}

			final Intent serviceIntent = new Intent(this, ChatService.class);
			serviceIntent.putExtra("force", forceLogin);

			// From API 26 the service has to be started as a foreground service.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
			}
        }
    }

    private boolean isChatLoggedIn() {
        final ChatService instance = ChatService.instance;
        // Online only when a ChatService instance exists and its state reports online.
        return instance != null && instance.getState().isOnline();
    }

	// ================================================================

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		MainMenu mainMenu = this.mainMenu;

		if(mainMenu != null) {
			// mainMenu is null when onCreate skipped setup.
			mainMenu.onPostCreate(savedInstanceState);
		}
	}

	@Override
    protected void onStart() {
        super.onStart();
        // Cleared here and set in onStop.
        isStopped = false;

        final UserInfo userInfo = getUserInfo();
        if (userInfo == null) {
        	callLoginActivity("onStart");
        } else {
            // autoUpdate receives the current chat online state. Chat then starts without forcing,
            // which respects the user's preference.
            userInfo.autoUpdate(isChatLoggedIn());
            startChatService(false);
            menuLearnt = prefs.getBoolean("menu_learnt", false);
        }
    }

    @Override
    protected void onStop() {
        isStopped = true;

        // The GIF cache is cleared whenever the screen stops.
        GifAnimationLoader.instance().clear();

		if(uiHelper != null) {
			// The active part's state is stored in the current history entry before UiHelper
			// stops.
			savePartState();
			uiHelper.onStop();
		}

        super.onStop();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// onResume registers the activity with the application again.
		MonoApplication.instance.setMainActivity(null);
		if(uiHelper != null) {
			uiHelper.onPause();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        final MainMenu mainMenu = this.mainMenu;
		final UiHelper uiHelper = this.uiHelper;

        // Both are null when onCreate did not finish setup, and then nothing is resumed.
        if(mainMenu != null && uiHelper != null) {

            MonoApplication.instance.setMainActivity(this);
			uiHelper.onResume();

            EventBus.instance.post(Event.Simple.RESUMED);
            EventBus.instance.post(Event.Simple.BADGE_UPDATED);

            // Pending notifications are cleared now that the user is looking at the app.
            MessagingService.cancelNotification(this);

			boolean handled = false;

			// The orientation hook and the waiting intent are handled only once the page is ready.
			if(webAppReady && webView != null) {
				webView.evaluateJavascript("if(window.AppInterface)AppInterface.orientationChange();");
				handled = checkUnhandledIntent();
			}

			// When no intent was handled and no start URL waits, the menu is shown until it has
			// been learnt. Otherwise a top entry matching /url is popped, and the entry below it
			// is shown again.
			if(!handled && URL_AFTER_START == null) {
				if(!menuLearnt) {
					// show the menu until the user has learnt it
					mainMenu.show();
				} else {
					final HistoryManager.Entry currentEntry = historyManager.current();

					if(currentEntry != null && currentEntry.matchesUrl("/url", null)) {
						uiHelper.prepareNavigation(NavigationType.BACK);
						historyManager.goBack(1);
						redisplayHistoryTop();
					}
				}
			}

			final ChatService chatService = ChatService.instance;
			// The current chat state is posted again so listeners such as the chat button update
			// after resume.
			if(chatService != null) {
				EventBus.instance.post(chatService.getState());
			}
        }
    }

	/**
	 * Set by the CHAT_REPLACED event. It stops automatic chat starts; forced starts still run.
	 */
	private boolean chatReplaced;

	@Override
	protected void onDestroy() {
		// Setting this first makes late callbacks do nothing, among them relogin retries, callJs
		// and startChatService.
		alreadyLoggedOut = true;

		if(paymentHelper != null) {
			paymentHelper.dispose();
		}
		paymentHelper = null;

		if(mainMenu != null) {
			mainMenu.onDestroy();
		}

		mainMenu = null;

		if(uiHelper != null) {
			uiHelper.onDestroy();
		}

		uiHelper = null;
		webView = null;
		myHandler = null;
		picasso = null;

		// Cancels HTTP requests tied to this activity so their handlers don't touch the released
		// views.
		MonoApplication.httpClient().cancelRequests(this, true);

		System.gc();
		super.onDestroy();
	}

	// =======================================================================

	private final Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			return true;
		}
	};
	/**
	 * Used to post delayed relogin attempts. The callback accepts every message without doing
	 * anything. onDestroy sets the field to null, which stops further retries.
	 */
	Handler myHandler = Utils.staticHandler(handlerCallback);

	// =======================================================================

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the image uploader result is handled. A successful upload while an /image/ page is
		// shown reloads that page without its cached data.
		debug("onActivityResult");
		if(requestCode == RETURN_FROM_IMAGEUPLOADER) {
			if(currentUrl.startsWith("/image/") && resultCode == RESULT_OK) {
				reloadHistoryTop();
			}

			final MainMenu mainMenu = this.mainMenu;
			if(URL_AFTER_START != null && mainMenu != null) {
				mainMenu.hide();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// While a spinner tied to a request future is showing, all touches are swallowed. Of the
		// exceptions from normal dispatch, NullPointerException is dropped silently and other
		// runtime exceptions are logged; both cases return false.
		if(uiHelper != null && currentRefreshFuture != null && uiHelper.swipeToRefresh.isRefreshing()) {
			return true;
		} else {
			try {
				return super.dispatchTouchEvent(event);
			} catch(final NullPointerException e) {
				// ignore
			} catch(final RuntimeException e) {
				warn(e);
			}
		}
		return false;
	}

	private Picasso picasso;

	Picasso picasso() {
		// Built lazily on first use and reused afterwards. It downloads through HttpClient's
		// OkHttp client. onDestroy releases it.
		if(picasso == null) {
			picasso = new Picasso.Builder(this)
					.downloader(new OkHttpDownloader(HttpClient.okHttpClient()))
					.build();
		}

		return picasso;
	}

	private boolean webAppReady;

	/**
	 * The webView argument may be null, in which case the activity's own web view is used.
	 */
	void onWebAppLoadFinished(MonoWebView webView) {
		// Does nothing after logout.
		if(alreadyLoggedOut) {
			return;
		}

		final UserInfo userInfo = getUserInfo();

		// missing UserInfo is a fatal error, go to login screen
		if(userInfo != null) {
			if (webView == null) {
				webView = this.webView;
			}

			if (webView != null) {
				sendCredentialsToJavaScript();
			}
		} else {
			warn("onWebAppLoadFinished missing UserInfo");
			logout();
		}
	}

	void afterAppLaunch() {
		// Order matters. Credentials go first, then the route: a pending start URL, or the history
		// top, with /home as the fallback when dispatch aborts or redisplay throws. The JS patch
		// and queued scripts run next. webAppReady turns true only after they have run, so they
		// come before any script callJs sends directly. Chat start and the waiting intent come
		// last.
		final UserInfo userInfo = getUserInfo();

		if(!alreadyLoggedOut && userInfo != null) {
			final MonoWebView webView = this.webView;
			final MainMenu mainMenu = this.mainMenu;

			if(webView != null && mainMenu != null) {
				onWebAppLoadFinished(webView);

				if(URL_AFTER_START != null) {
					mainMenu.hide();

					if(mainDispatcher.dispatch(URL_AFTER_START) == MainDispatcher.InterceptResultType.ABORT) {
						mainDispatcher.dispatchRoot("/home");
					}

					URL_AFTER_START = null;
				} else {
					try {
						redisplayHistoryTop();
					} catch(Throwable t) {
						mainDispatcher.dispatchRoot("/home");
					}
				}

				if (JS_PATCH != null) {
					this.webView.evaluateJavascript(JS_PATCH);
					JS_PATCH = null;
				}

				if (queuedJsCalls != null) {
					for (final String js : queuedJsCalls) {
						this.webView.evaluateJavascript(js);
					}

					queuedJsCalls = null;
				}

				webAppReady = true;
				startChatService(false);
				checkUnhandledIntent();
			}
		}
	}

	// ===============================================================

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		debug("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Posts the new configuration on the event bus so subscribers can adjust their layout.
		EventBus.instance.post(newConfig);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate when the application has lost its user info.
		outState.putParcelable("userInfo", getUserInfo());
		savePartState();
		historyManager.onSaveInstanceState(outState);

		if(uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
		}
	}

	void savePartState() {
		// The active part's state bundle is stored on the current history entry. showWebPart later
		// hands it back to the part through onRestoreInstanceState.
		if (uiHelper != null) {
			final Part part = uiHelper.activePart();
			final HistoryManager.Entry currentEntry = historyManager.current();
			if (part != null && currentEntry != null) {
				final Bundle outState = new Bundle();
				part.onSaveInstanceState(outState);

				currentEntry.state = outState;
			}
		}
	}

	@Override
	public void onLowMemory() {
		debug("onLowMemory");
		super.onLowMemory();
		// History and UI each get a chance to release cached data before garbage collection is
		// requested.
		historyManager.onLowMemory();

		if(uiHelper != null) {
			uiHelper.onLowMemory();
		}
		System.gc();
	}

	// =========================================================================

	void callJs(final String js) {
		// Scripts are dropped after logout. Before the page is ready, or while there is no web
		// view, they are queued in arrival order for afterAppLaunch.
		if(alreadyLoggedOut) {
			return;
		}

		debug(js);
		final MonoWebView webView = this.webView;

		if(!webAppReady || webView == null) {
			if(queuedJsCalls == null) {
				queuedJsCalls = new ArrayList<>();
			}
			queuedJsCalls.add(js);
		} else {
			webView.evaluateJavascript(js);
		}
	}

	// ===================================================

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final UiHelper uiHelper = this.uiHelper;

		// Always returns true. UiHelper fills the menu only while the activity is not shut down.
		if(isShutdown()) {
			return true;
		}

		if(uiHelper != null) {
			uiHelper.onPrepareOptionsMenu(menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home button hides the keyboard and toggles the side menu. Other items go to the
		// superclass. The method returns true in every case.
		if(item.getItemId() == android.R.id.home) {
			hideKeyboard();
			final MainMenu mainMenu = this.mainMenu;

			if(mainMenu != null) {
				mainMenu.toggle();
			}

			return true;
		} else {
			super.onOptionsItemSelected(item);
		}

		return true;
	}

	// =====================================================================

	@Override
	public void onBackPressed() {
		// Back is handled in this order: cancel a running refresh, then UiHelper, then the menu,
		// then one step back in history. Only when no step is possible does the menu get its extra
		// back handling.
		final MainMenu mainMenu = this.mainMenu;
		final UiHelper uiHelper = this.uiHelper;

		if(mainMenu != null && uiHelper != null) {
			if(uiHelper.swipeToRefresh.isRefreshing()) {
				// Cancelling the future with interruption and clearing the spinner ends the
				// request the user is waiting on.
				final Future<?> future = currentRefreshFuture;

				if(future != null) {
					future.cancel(true);
					currentRefreshFuture = null;
				}

				uiHelper.swipeToRefresh.setRefreshing(false);
				return;
			}

			if(uiHelper.onBackPressed()) {
				return;
			}

			if(mainMenu.onBackPressed()) {
				return;
			}

			final boolean canGoBack = historyManager.canGoBack();

			if(canGoBack) {
				final HistoryManager.WebEntry currentEntry = historyManager.currentWebEntry();

				uiHelper.prepareNavigation(NavigationType.BACK);
				historyManager.goBack(1);
				// When going back leaves the same web entry on top and only its HTML changed, the
				// page is redrawn in place instead of being loaded again.
				if(currentEntry == historyManager.current() && currentEntry.htmlOnly) {
					// same web entry with changed HTML only: redisplay the page in place
					webLoadFinished();
					setCurrentUrl(currentEntry.url);
					callJs("AppInterface.redisplayPage();");
				} else {
					redisplayHistoryTop();
				}
			} else {
				mainMenu.handleAdditionalBack();
			}
		}
	}

	// =====================================================================

	void redisplayHistoryTop() {
		// An empty history falls back to /home. Otherwise the entry type selects how it is shown:
		// web entries are redisplayed through the dispatcher, while dialogs and chatrooms are
		// reopened by name.
		final HistoryManager.Entry entry = historyManager.current();

		if(entry == null) {
			debug("History was empty - going to start");
			mainDispatcher.dispatch("/home");
		} else {
			switch(entry.internalType) {
				case WEB:
					mainDispatcher.redisplay((HistoryManager.WebEntry) entry, 0);
					break;
				case DIALOG:
					showDialog(entry.internalName());
					break;
				case CHATROOM:
					showChatroom(entry.internalName());
					break;
			}
		}
	}

	void reloadHistoryTop() {
		// Clears the cached data of the top web entry, or, when the top is a dialog or chatroom,
		// of the nearest web entry from currentWebEntry. Only a web entry on top is redisplayed at
		// once.
		final HistoryManager.Entry lastEntry = historyManager.current();
		final HistoryManager.WebEntry webEntry;

		if(lastEntry instanceof HistoryManager.WebEntry) {
			webEntry = (HistoryManager.WebEntry) lastEntry;
		} else {
			webEntry = historyManager.currentWebEntry();
		}

		webEntry.cachedData = null;

		if(webEntry == lastEntry) {
			redisplayHistoryTop();
		}
	}

	@Override
	void dismissProgressDialog() {
		debug("dismissProgressDialog");


		// The swipe spinner and its request future are cleared along with the dialog.
		if(uiHelper != null) {
			uiHelper.swipeToRefresh.setRefreshing(false);
			currentRefreshFuture = null;
		}

		super.dismissProgressDialog();
	}

	// ================================================================

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		final MainMenu mainMenu = this.mainMenu;
		// The menu gets the key first. Unhandled keys fall through to the superclass.
		if(mainMenu != null && mainMenu.onKeyDown(keyCode, event)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		if(uiHelper != null && uiHelper.onKeyLongPress(keyCode, event)) {
			return true;
		} else {
			return super.onKeyLongPress(keyCode, event);
		}
	}

	// =========================================================================

	@Override
	public boolean onSearchRequested() {

		final MainMenu mainMenu = this.mainMenu;
		if(mainMenu != null) {
			mainMenu.hide();
		}

		final UiHelper uiHelper = this.uiHelper;

		if(uiHelper != null) {
			uiHelper.onSearchRequested();
		}

		return true;
	}

	// ============================================================

	void dispatchToUrl(final String url) {
		// dialogue: is 9 characters long, so substring(9) keeps the hex-encoded user name that
		// follows. That name is decoded and opened as a chat dialog. Any other URL goes to the
		// dispatcher.
		if(url.startsWith("dialogue:")) {
			startDialog(Utils.fromHex(url.substring(9)));
		} else {
			mainDispatcher.dispatch(url);
		}
	}

	public void dispatchMenuClick(final View view) {
		final MainMenu mainMenu = this.mainMenu;
		if(mainMenu != null) {
			mainMenu.dispatchMenuClick(view);
		}
	}

	/**
	 * The upload configuration is passed only when one is given. The result arrives in
	 * onActivityResult.
	 */
	public void startImageUploadActivity(final String uploadConf) {
		final Intent intent = new Intent(this, ImageUploadActivity.class);

		if(uploadConf != null) {
			intent.putExtra("de.jalvivik.uploadconf", uploadConf);
		}

		startActivityForResult(intent, RETURN_FROM_IMAGEUPLOADER);
	}

	public void startImageChooserActivity() {
		final Intent intent = new Intent(this, ImageChooserActivity.class);
		startActivityForResult(intent, RETURN_FROM_IMAGECHOOSER);
	}

	// ===============================================================

	void partViewChanged(final Part part, final View activeView, final View oldView) {
		// The options menu is rebuilt so onPrepareOptionsMenu reflects the newly active view.
		if(uiHelper != null) {
			uiHelper.partViewChanged(part, activeView, oldView);
			invalidateOptionsMenu();
		}
	}

	void showWebPart(final Part webPart, final HistoryManager.Entry currentEntry) {
		// The part is switched in, gets its top navigation, and receives any state saved on its
		// history entry before onStart runs.
		dismissProgressDialog();

        if(uiHelper != null) {
            uiHelper.switchTo(webPart);
            uiHelper.setupTopNavigation(webPart.topNavigationConfig());

			if(currentEntry != null) {
				webPart.onRestoreInstanceState(currentEntry.state);
			}

            webPart.onStart();
        }
    }

	// ===================================================================

    void showPreview(final String content) {
        if(uiHelper != null) {
            // The content is quoted as a JavaScript string. The call is queued if the page is not
            // ready yet.
            callJs("AppInterface.renderPreview(" + JSONValue.quote(content) + ");");
			uiHelper.showOverlayWebView();
		}
	}

	// ===================================================================

	private void finishLogout() {
        // Removes the session and setup cookies and clears user info. It then starts LoginActivity
        // with CLEAR_TOP and NEW_TASK before finishing this activity.
        dismissProgressDialog();

        MonoApplication.bridgingCookieStore.
                removeCookie("session1", null).
                removeCookie("session2", null).
                removeCookie("setup", null);

        MonoApplication.instance.setUserInfo(null);

        final Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    public void logout() {
        // Runs once: the flag blocks repeat calls and most later work. The page is told to log
        // out, a logging-out dialog is shown and chat is asked to stop. A server logout with the
        // user's secret follows; success and exception both finish the logout locally.
        if(alreadyLoggedOut) {
        	return;
		}

		alreadyLoggedOut = true;

        try {
            if(webAppReady && webView != null) {
                webView.evaluateJavascript("SpinApp.Session.logout();");
            }
        } catch(final Exception e) {
            // ignore
        }

        dismissProgressDialog();

		// No dialog is shown while the activity is already finishing.
		if(!isFinishing()) {
			try {
				progressDialog = ProgressDialog.show(this, "", getString(R.string.status_logging_out));
			} catch(Throwable t) {
				// ignore...
			}
		}

        EventBus.instance.post(Event.Simple.STOP_CHAT);

        final UserInfo userInfo = getUserInfo();
        if(userInfo != null) {
            MonoApplication.request(HttpClient.HttpMethod.POST, "/logout", new HttpParams("secret", userInfo.getSecret()),
				new StringResponseHandler() {
					@Override
					public void onSuccess(final String string) {
						finishLogout();
					}
					@Override
					public void onException(final Throwable t) {
						finishLogout();
					}
				});
        } else {
            finishLogout();
        }
    }

	// ===============================================================

	void showLoadingDialog() {
		showLoadingDialog(null);
	}

	@Nullable
	private Future<?> currentRefreshFuture;

	void showLoadingDialog(final Future<?> future) {
		// The spinner starts only when no progress dialog is open, the activity is not shut down
		// and the UI exists. The future is kept so back can cancel it.
		if(progressDialog == null && !isShutdown() && uiHelper != null) {
			currentRefreshFuture = future;
			uiHelper.swipeToRefresh.setRefreshing(true);
		}
	}

	void webLoadFinished() {
		// Switches the UI back to the web view after a load and clears any spinner.
		dismissProgressDialog();
		final UiHelper uiHelper = this.uiHelper;
		final MonoWebView webView = this.webView;

		if(uiHelper != null && webView != null) {
			uiHelper.switchTo(webView);
		}
	}

	// =========================================================================

    void showDialog(final String userName) {
    	final UiHelper uiHelper = this.uiHelper;

		if(uiHelper == null) {
			return;
		}

		// Nothing happens when ChatService has no dialog data for the user. Otherwise the current
		// part's state is saved before the dialog part is pushed onto the history.
		final DialogData dialogData = ChatService.dialogDataForUser(userName);

        if(dialogData != null) {
        	savePartState();
            final PartDialog dialogPart = new PartDialog(this, dialogData);
            historyManager.add(dialogPart);
            uiHelper.switchTo(dialogPart);
        }
    }

    /**
     * Returns true only when the room exists in the running service and was shown. joinRoom relies
     * on this to skip joining a room it already has.
     */
    boolean showChatroom(final String roomName) {
    	final ChatService chatService = ChatService.instance;
		final UiHelper uiHelper = this.uiHelper;

		if(chatService != null && uiHelper != null) {
            final ChatroomData chatroomData = chatService.chatroomDataForRoom(roomName);

			if(chatroomData == null) {
				return false;
			}

            savePartState();
            final PartChatroom chatroomPart = new PartChatroom(this, chatroomData);
            historyManager.add(chatroomPart);
            uiHelper.switchTo(chatroomPart);

            return true;
        }
        return false;
    }

    boolean connectToChat(Runnable runnable) {
		// The preference is stored first so later automatic starts connect too. With no runnable
		// given, a connected toast runs once the chat is online.
		prefs.edit().putBoolean("login_to_chat", true).apply();

		if(runnable == null) {
			afterLoginRun = new Runnable() {
				@Override
				public void run() {
					shortToast(R.string.chat_connected);
				}
			};
		} else {
			afterLoginRun = runnable;
		}

        final ChatService chatService = ChatService.instance;

        // Returns true only when the service is already online. The caller otherwise waits for
        // afterLoginRun, which runs once the online state arrives. With no service running, a
        // forced start is made.
        if(chatService != null) {
            final ChatService.State state = chatService.getState();
            if(state.isOnline()) {
                return true;
            } else if(state == ChatService.State.CONNECTING) {
                shortToast(R.string.please_wait_connecting);
            }
            return false;
        }

        startChatService(true);
        return false;
    }

    void disconnectFromChat() {
        // Turns off automatic chat login and stops a running service. The chat button is then set
        // to offline.
        prefs.edit().putBoolean("login_to_chat", false).apply();

        if(ChatService.instance != null) {
            EventBus.instance.post(Event.Simple.STOP_CHAT);
            shortToast(R.string.chat_disconnected);
        }

        final MainMenu mainMenu = this.mainMenu;

        if(mainMenu != null) {
            mainMenu.setChatButtonState(ChatService.State.OFFLINE);
        }
    }

    // =================================================================

    boolean onlineCheck(final Runnable repeat) {
        // With a service running, this delegates to connectToChat. Otherwise it asks the user,
        // connects only on confirmation, and returns false in every case. repeat then reruns the
        // original action once chat is online.
        if(ChatService.instance != null) {
            return connectToChat(repeat);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_chat_connection);
        builder.setMessage(R.string.do_you_want_to_connect);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                afterLoginRun = repeat;
                connectToChat(repeat);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });

        builder.create();
        builder.show();

        return false;
    }

    void startDialog(final String user) {
        // Returns early until chat is online; the runnable retries this call after connecting.
        if(!onlineCheck(new Runnable() {
            @Override
            public void run() {
                startDialog(user);
            }
        })) {
        	return;
		}

        final MainMenu mainMenu = this.mainMenu;
        if(mainMenu == null) {
        	return;
		}

        if(ChatService.instance != null) {
            // Non-VIP users are sent to the VIP page at 5 open dialogs; VIP users get a toast at
            // 30. Below the limit, the menu link is added, a check message naming the user is sent
            // to the chat server, and the dialog opens.
            if(!getUserInfo().isVip()) {
                if(ChatService.numberOfDialogs() >= 5) {
                    mainDispatcher.dispatch("/vip/index?type=dialog");
                    return;
                }
            } else {
                if(ChatService.numberOfDialogs() >= 30) {
					toast(R.string.chat_too_many_dialogs);
                    return;
                }
            }

            mainMenu.addDialogLink(user);
            ChatService.send("h" + user + "#0#0#check");
            showDialog(user);
        }
    }

    void closeDialog(final String userName) {
    	// Tabs are keyed by the lower-cased name. The screen is redrawn only when the removal
    	// changed the top entry.
    	final HistoryManager.Entry beforeRemove = historyManager.current();
        historyManager.removeTab(Part.Type.DIALOG, userName.toLowerCase());
        if(beforeRemove != historyManager.current()) {
			redisplayHistoryTop();
		}
        EventBus.instance.post(new Event.ChatEvent(Event.ChatEvent.Type.DIALOG_CLOSED, userName));
    }

    void joinRoom(final String roomName, final String visibleName) {
    	final MainMenu mainMenu = this.mainMenu;
		if(mainMenu == null) {
			return;
		}

        // A room that is already open is shown without joining again.
        if(showChatroom(roomName)) {
            return;
        }

        if(!onlineCheck(new Runnable() {
            @Override
            public void run() {
                joinRoom(roomName, visibleName);
            }
        })) {
        	return;
		}

        final ChatService chatService = ChatService.instance;
        if(chatService != null) {
            // Non-VIP users are sent to the VIP page at 1 open room; VIP users get a toast at 5.
            if(!getUserInfo().isVip()) {
                if(chatService.numberOfChatrooms() >= 1) {
                    mainDispatcher.dispatch("/vip/index?type=chatroom");
                    return;
                }
            } else {
                if(chatService.numberOfChatrooms() >= 5) {
					toast(R.string.chat_too_many_rooms);
                    return;
                }
            }
            chatService.openRoom(roomName);
            mainMenu.addChatroomLink(roomName, visibleName);
            showChatroom(roomName);
        }
    }

    void leaveRoom(final String roomName) {
		// When closing the room exposes the VIP page for chatrooms, that page is skipped. The
		// activity goes back one step if it can; otherwise it forgets the web entry and opens
		// /chat/.
		final HistoryManager.Entry currentEntry = historyManager.current();

        historyManager.removeTab(Part.Type.CHATROOM, roomName.toLowerCase());

        final HistoryManager.Entry newEntry = historyManager.current();

        if(currentEntry != newEntry) {
        	if(newEntry != null && newEntry.matchesUrl("/vip/index", "type=chatroom")) {
				if(historyManager.canGoBack()) {
					uiHelper.prepareNavigation(NavigationType.BACK);
					historyManager.goBack(1);
					redisplayHistoryTop();
				} else {
					historyManager.forgetWebEntry();
					mainDispatcher.dispatch("/chat/");
				}
			} else {
				redisplayHistoryTop();
			}
		}

        EventBus.instance.post(new Event.ChatEvent(Event.ChatEvent.Type.CHATROOM_CLOSED, roomName));
    }

    // ====================================================================

    private String currentUrl = "";

    void setCurrentUrl(String url) {
		// Strips BASE_URL so URLs are stored relative. For example, BASE_URL followed by /home is
		// stored as /home. The URL is also attached to crash reports, and failures in doing so are
		// ignored.
		if(url.startsWith(MonoApplication.BASE_URL)) {
			url = url.substring(MonoApplication.BASE_URL.length());
		}

		currentUrl = url;
		try {
			ACRA.getErrorReporter().putCustomData("url", url);
		} catch(Throwable t) {
			// ignore
		}
	}

    String getCurrentUrl() {
        return currentUrl;
    }

    // ======================================================================

    boolean alreadyLoggedOut = false;

    /**
     * The shorter overloads below block the UI by default, which means they show the spinner and
     * dismiss the dialog when the request ends.
     */
    Future<HttpResponse<JSONWrapper>> postApi(final boolean blocksUI, final String path, final HttpParams params, final JsonResponseHandler responseHandler) {
    	return requestApi(blocksUI, HttpClient.HttpMethod.POST, path, params, responseHandler);
	}

	Future<HttpResponse<JSONWrapper>> postApi(final String path, final HttpParams params, final JsonResponseHandler responseHandler) {
		return requestApi(true, HttpClient.HttpMethod.POST, path, params, responseHandler);
	}

    Future<HttpResponse<JSONWrapper>> getApi(final String path, final HttpParams params, final JsonResponseHandler responseHandler) {
        return requestApi(true, HttpClient.HttpMethod.GET, path, params, responseHandler);
    }

    // ===================================================================================================

	Future<HttpResponse<JSONWrapper>> requestApi(final HttpClient.HttpMethod method, final String path, final HttpParams params, final JsonResponseHandler responseHandler) {
		return requestApi(true, method, path, params, responseHandler);
	}

	/**
	 * Returns null when no user info exists. A given params object is changed in place to carry
	 * session_id. A response with session 0 triggers relogin and never reaches the handler.
	 * Otherwise any flash message is toasted, badge counts are stored (missing counts become -1)
	 * and any returned script is run, all before the caller's handler is called.
	 */
	Future<HttpResponse<JSONWrapper>> requestApi(final boolean blocksUI, final HttpClient.HttpMethod method, final String api, final HttpParams params, final JsonResponseHandler responseHandler) {
        final UserInfo userInfo = getUserInfo();

        if(userInfo == null) {
            return null;
        }

		final HttpParams theParams;

        if(params == null) {
            theParams = new HttpParams();
        } else {
		    theParams = params;
        }

        theParams.put("session_id", userInfo.getSessionId());

        final Future<HttpResponse<JSONWrapper>> future = MonoApplication.requestApi(method, api, theParams, this, new JsonResponseHandler() {
            @Override
            public void onSuccess(final JSONObject responseJSON) {
				if(blocksUI) {
					dismissProgressDialog();
				}

                // a "session" value of 0 means the session is no longer valid
                if(responseJSON.optInt("session", -1) == 0) {
                    debug("Request for " + api + " triggered relogin");
                    relogin();
                } else {
                    if(responseJSON.has("flash")) {
                        final String flash = responseJSON.optString("flash", null);
                        if(flash != null) {
							toast(flash);
                        }
                    }

                    if(responseJSON.has("badges")) {
						final JSONObject badges = responseJSON.getJSONObject("badges");
						debug("Received badges: " + badges);
                        userInfo.setBadges(badges.optInt("stream", -1), badges.optInt("mail", -1));
                    }
                    if(responseJSON.has("js")) {
                        callJs(responseJSON.getString("js"));
                    }
                    if(responseHandler != null) {
                        responseHandler.onSuccess(responseJSON);
                    }
                }
            }

			@Override
			public void onException(final Throwable t) {
				super.onException(t);

				if(blocksUI) {
					dismissProgressDialog();
				}

				if(responseHandler != null) {
					responseHandler.onException(t);
				} else if(!(t instanceof IOException)) {
					warn(t);
				}
			}
        });

		if(blocksUI) {
			// Passing the future lets back or a dismissal cancel the request.
			showLoadingDialog(future);
		}

		return future;
    }

	// ==========================================================================

    boolean isShutdown() {
        // True once logout has started, the activity is finishing, setup was skipped or user info
        // is gone.
        return alreadyLoggedOut || isFinishing() || uiHelper == null || mainMenu == null || getUserInfo() == null;
    }

    MainMenu mainMenu() {
		return mainMenu;
	}

	MainDispatcher mainDispatcher() {
		return mainDispatcher;
	}

	HistoryManager historyManager() {
		return historyManager;
	}

	UiHelper uiHelper() {
		return uiHelper;
	}

	// =========================================================================

	private PaymentHelper paymentHelper;

	/**
	 * Synchronized so only one helper exists at a time. It returns true only when a new helper was
	 * created and its billing connection started. removePaymentHelper allows a new one to be
	 * created.
	 */
	synchronized boolean startPaymentHelper(final int requestCode, final JSONObject stats) {
		// keeps a single instance during the lifetime of the activity
		if(paymentHelper == null) {
			paymentHelper = new PaymentHelper(this);
			paymentHelper.startBillingConnection(requestCode, stats);
			return true;
		}
		return false;
	}

	void removePaymentHelper() {
		paymentHelper = null;
	}

	// ==================================================

    private boolean checkPlayServices() {
        // Shows the library's resolution dialog for errors the user can fix. Any result other than
        // success returns false.
        final GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        final int resultCode = gaa.isGooglePlayServicesAvailable(this);

        if(resultCode != ConnectionResult.SUCCESS) {
            debug("checkPlayServices: " + resultCode);

            if(gaa.isUserResolvableError(resultCode)) {
                gaa.getErrorDialog(this, resultCode, 0).show();
            }
            return false;
        }

        return true;
    }

	private boolean needsPermissions() {
		// Notification permission is requested only on API 33 and above. The method always returns
		// false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			maybeRequestPermission(Manifest.permission.POST_NOTIFICATIONS);
		}
		return false;
	}

	private boolean maybeRequestPermission(final String permission) {
		// Returns true when the permission is missing. A rationale confirmation is shown first
		// when the platform asks for one; declining it does nothing.
		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				Utils.showConfirmation(this,
						getString(R.string.notification_permission),
						new Runnable() {
							@Override
							public void run() {
								ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, 0 );
							}
						},
						new Runnable() {
							@Override
							public void run() {
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, 0 );
			}
			return true;
		}

		return false;
	}

	// ====================================================

    public void onSpinEvent(final UserInfo userInfo) {
		// Stores the push flags from updated user info.
		prefs.edit().putInt("pushflags", userInfo.getPushFlags()).apply();
    }

	public void onSpinEvent(final Event.ExecuteScript executeScript) {
		callJs(executeScript.js);
	}

    public void onSpinEvent(final Event.Toast toast) {
		// cancelPost is called on the bus before the toast is shown. Failures to show the toast
		// are ignored.
		EventBus.instance.cancelPost();
		try {
			Toast.makeText(this, toast.message, toast.length).show();
		} catch(final Exception e) {
			// ignore
		}
    }

    public void onSpinEvent(final Event.OpenUrl url) {
		// URLs the dispatcher marks SEND_TO_OS are opened by the operating system.
		if(mainDispatcher.dispatch(url.url) == MainDispatcher.InterceptResultType.SEND_TO_OS) {
			Utils.dispatchToOS(this, url.url);
		}
    }

    public void onSpinEvent(final ChatService.State state) {
    	// Runs the pending after-login action once, on the first online state.
    	if(state.isOnline()) {
    		if(afterLoginRun != null) {
    			afterLoginRun.run();
    			afterLoginRun = null;
			}
		}
	}

    public void onSpinEvent(final Event.ConversationUpdated updated) {
	}

    public void onSpinEvent(final Event.Simple simple) {
	    // An invalid session triggers relogin. A replaced chat blocks later automatic chat starts.
	    if(simple == Event.Simple.SESSION_INVALID) {
            relogin();
        } else if(simple == Event.Simple.CHAT_REPLACED) {
	    	chatReplaced = true;
		}
	}

	public void onSpinEvent(final Event.ChatEvent chatEvent) {
		// Chat-driven commands reuse the user-facing paths. A forced room uses its name as the
		// visible name as well.
		switch(chatEvent.type) {
			case FORCE_OPEN_ROOM:
				joinRoom(chatEvent.name, chatEvent.name);
				break;
			case FORCE_CLOSE_ROOM:
				leaveRoom(chatEvent.name);
				break;
			case FORCE_OPEN_DIALOG:
				startDialog(chatEvent.name);
				break;
			case FORCE_CLOSE_DIALOG:
				closeDialog(chatEvent.name);
				break;
		}
	}
}
