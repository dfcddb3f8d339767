/*
 * Application singleton that holds process-wide state: the instance reference, version info, the
 * lazily built HTTP client, the logged-in user and a weak link to the main activity. onCreate must
 * run first: it sets instance, starts crash reporting, reads the version and installs the bridging
 * cookie store as the default cookie handler. The request helpers prefix paths with the base URL
 * and add fixed parameters. login posts the credentials; on a warning it asks the user whether to
 * retry, and on success it creates or updates the UserInfo registered on the event bus.
 */
package de.jalvivik.monorail;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.http.BridgingCookieStore;
import de.jalvivik.http.HttpClient;
import de.jalvivik.http.HttpClient.HttpMethod;
import de.jalvivik.http.HttpParams;
import de.jalvivik.http.HttpResponse;
import de.jalvivik.http.HttpResponseHandler;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.http.StringResponseHandler;
import de.jalvivik.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.util.concurrent.Future;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent as JSON to the report endpoint on the full master domain.
 */
@ReportsCrashes(
	reportType = HttpSender.Type.JSON,
	formUri = "https://" + MonoApplication.FULL_MASTER_DOMAIN + "/api/report-acra"
)
public final class MonoApplication extends Application {

	private static final String WEBVIEW_DATABASE_FILE = "webview.db";
	private static final int TARGET = 1;
	static final String MASTER_DOMAIN = "chatsite.example";
	static final String FULL_MASTER_DOMAIN = "www." + MASTER_DOMAIN;
	public static final String HOST = FULL_MASTER_DOMAIN;
	public static final String BASE_URL = "https://" + HOST;
	static final String CHARSET_DETECTOR = "€ ´ ü";
	public static final String ACTION_FROM_NOTIFICATION = "de.jalvivik.monorail.fromNotification";
	public static final String ONGOING_NOTIFICATION_CHANNEL_ID = "de.jalvivik.monorail.ongoing";
	static final String EXTRA_URL_AFTER_START = "de.jalvivik.monorail.urlAfterStart";
	/**
	 * Becomes the default java.net CookieHandler in onCreate, so HTTP code using that API shares
	 * these cookies.
	 */
	static final BridgingCookieStore bridgingCookieStore = new BridgingCookieStore( MASTER_DOMAIN );

	/**
	 * Installed as the resolver of the shared OkHttp client when httpClient() first builds it.
	 */
	private static final DnsClient dnsClient = new DnsClient();
	private static HttpClient httpClient;
	/**
	 * Set in onCreate; the static helpers dereference it, so they need onCreate to have run.
	 */
	public static MonoApplication instance;
	private static int versionCode;
	private static String versionName;

	private boolean isRunning = false;
	private UserInfo userInfo = null;
	/**
	 * Held weakly so the application does not keep a destroyed activity alive.
	 */
	private WeakReference<MainActivity> mainActivity;

	/**
	 * Counts calls to reportBug made on looper threads; reset on every onCreate.
	 */
	private static int reportedToServer;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Log.d( toString(), "onCreate" );
		try {
			ACRA.init( this );
		} catch( Throwable ignored ) {}

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
		} catch( Throwable ignored ) {}
		reportedToServer = 0;
		versionName = packageInfo == null ? "?" : packageInfo.versionName;
		// If the package info can't be read, the name becomes "?" and the code a fixed fallback,
		// which also ends up in the HTTP headers.
		versionCode = packageInfo == null ? 57 : packageInfo.versionCode;

		try {
			CookieManager.getInstance().setAcceptCookie( true );
		} catch( Throwable e ) {
			reportException( "CookieManager error", e );
		}
		CookieHandler.setDefault( bridgingCookieStore );
	}

	/**
	 * Builds the shared client on the first call, with a disk cache under the preferred cache dir,
	 * app headers carrying the version code and the custom DNS resolver. It reads instance and
	 * versionCode, so it needs onCreate to have run.
	 */
	static HttpClient httpClient() {
		if( httpClient == null ) {
			httpClient = new HttpClient();
			httpClient.installDiskCache( new File( Utils.preferredCacheDir( instance ), "http" ) );
			String xSpinApp = "android-" + versionCode;
			httpClient.defaultHeaders.put( "x-spinApp", xSpinApp );
			httpClient.defaultHeaders.put( "User-Agent", System.getProperty( "http.agent" ) + " Android-App/" + versionCode );
			HttpClient.okHttpClient().setDns( dnsClient );
		}
		return httpClient;
	}

	@Override
	public void onTerminate() {
		Log.d( toString(), "onTerminate" );
		super.onTerminate();
	}

	/**
	 * url is appended to BASE_URL as is, so it should begin with '/'.
	 */
	public static <T> Future<HttpResponse<T>> request( HttpMethod method, String url, HttpParams params, HttpResponseHandler<T> handler ) {
		return httpClient().request( method, BASE_URL + url, params, handler, null );
	}

	public static <T> Future<HttpResponse<T>> request( HttpMethod method, String url, HttpParams params, Object tag, HttpResponseHandler<T> handler ) {
		return httpClient().request( method, BASE_URL + url, params, handler, tag );
	}

	public static <T> Future<HttpResponse<T>> postApi( String url, HttpParams params, HttpResponseHandler<T> handler ) {
		return requestApi( HttpMethod.POST, url, params, null, handler );
	}

	public static <T> Future<HttpResponse<T>> postApi( String url, HttpParams params, Object tag, HttpResponseHandler<T> handler ) {
		return requestApi( HttpMethod.POST, url, params, tag, handler );
	}

	public static <T> Future<HttpResponse<T>> requestApi( HttpMethod method, String url, HttpParams params, HttpResponseHandler<T> handler ) {
		return requestApi( method, url, params, null, handler );
	}

	/**
	 * Adds fixed fields to the caller's params object itself, so the same params passed twice
	 * carry them already.
	 */
	public static <T> Future<HttpResponse<T>> requestApi( HttpMethod method, String url, HttpParams params, Object tag, HttpResponseHandler<T> handler ) {
		// Encoding detector string
		params.put( "_brix_detect_charset", CHARSET_DETECTOR );
		params.put( "__spa", "2" );
		// A leading slash means a site path and anything else an API name: "/x" gives BASE_URL +
		// "/x" and "login" gives BASE_URL + "/api/login". An empty url throws at charAt(0).
		url = ( url.charAt( 0 ) == '/' ? BASE_URL : BASE_URL + "/api/" ) + url;
		return httpClient().request( method, url, params, handler, tag );
	}

	public static void reportBug( String message ) {
		// Threads without a Looper return silently. The counter is incremented before the
		// comparison, so at most 49 reports go out per process start.
		if( Looper.myLooper() == null || ++MonoApplication.reportedToServer >= 50 )
			return;
		UserInfo userInfo = MonoApplication.instance.getUserInfo();
		if( userInfo != null )
			message += " user: " + userInfo.getLogin();
		// The reply is ignored by the empty string handler.
		MonoApplication.postApi( "reportbug", new HttpParams( "type", "android-app", "t", message ), new StringResponseHandler() {} );
	}

	/**
	 * Never throws: a failure while reporting is only logged.
	 */
	public static void reportException( String message, Throwable e ) {
		try {
			MonoApplication.reportBug( message + " - " + Utils.toString( e ) );
		} catch( Throwable e2 ) {
			Log.d( "MonoApplication", "Error during reporting exception: " + e2 );
		}
	}

	/**
	 * The first attempt is sent with skip 0.
	 */
	Future<?> login( final BasicActivity activity, final String username, final String password, final JsonResponseHandler handler ) {
		return login( activity, username, password, handler, 0 );
	}

	/**
	 * The request is tagged with this application object. skip 1 is sent only from the warning
	 * dialog's login button, which re-posts the same credentials.
	 */
	private Future<?> login( final BasicActivity activity, final String username, final String password, final JsonResponseHandler handler, int skip ) {
		return postApi(
			"login", new HttpParams( "user", username, "pw", password, "setupsession", 1, "skip", skip ), this, new JsonResponseHandler() {
				@Override
				public void onSuccess( JSONObject json ) {

					// A LOGIN WARNING reply shows a dialog and returns without calling
					// handler.onSuccess. The outcome reaches the handler only through the retry's
					// own result or through onCancelled from the Cancel button or the dialog's
					// cancel listener.
					if( json.has( "status" ) && json.getString( "status" ).equals( "LOGIN WARNING" ) ) {
						AlertDialog.Builder builder = new AlertDialog.Builder( activity );

						builder.setTitle( R.string.confirmation );
						builder.setMessage( json.getString( "status_msg" ) );
						builder.setCancelable( true );

						builder.setPositiveButton( R.string.button_login, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int id ) {
								// The retry reports to the same handler, so the caller sees
								// exactly one final result for the confirmed attempt.
								login( activity, username, password, handler, 1 );
								return;
							}
						} );

						builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int id ) {
								handler.onCancelled();
							}
						} );

						builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								handler.onCancelled();
								return;
							}
						} );

						// Every key goes on to the dialog: Back cancels it, which reports the cancel
						// through the cancel listener, and a keyboard reaches the buttons
						builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
								return false;
							}
						} );

						AlertDialog alert = builder.create();
						alert.show();
						return;
					}

					// A reply with username is a successful login. Any missing or mistyped
					// required field goes to handler.onException and ends processing, skipping the
					// script and onSuccess.
					if( json.has( "username" ) ) {
						String login;
						String session;
						String secret;
						int port, userId;
						boolean vip;
						try {
							login = json.getString( "username" );
							session = json.getString( "session" );
							secret = json.getString( "secret" );
							port = json.getInt( "port" );
							userId = json.getInt( "user_id" );
							// An absent vip field counts as 0, so false.
							vip = json.optInt( "vip", 0 ) > 0;
						} catch( RuntimeException e ) {
							Log.w( toString(), e.toString() );
							handler.onException( e );
							return;
						}

						// Later crash reports carry the user id and login; failures here must not
						// stop the login.
						try {
							ErrorReporter errorReporter = ACRA.getErrorReporter();
							errorReporter.putCustomData( "user_id", String.valueOf( userId ) );
							errorReporter.putCustomData( "login", login );
						} catch( Throwable ignored ) {}

						// The first login creates and registers a UserInfo. Later logins keep the
						// existing object and refresh only session, secret and port.
						if( userInfo == null )
							setUserInfo( new UserInfo( login, password, session, secret, port, userId, vip ) );
						else
							userInfo.updateSession( session, secret, port );
					} else {
						// Without username the reply is logged and toasted, with a generic text
						// when status_msg is absent; handler.onSuccess is still called below.
						activity.debug( json.toString() );
						activity.toast( json.optString( "status_msg", MonoApplication.this.getString( R.string.status_unknown_problem ) ) );
					}
					// A js field is executed on both the success and the failure path.
					if( json.has( "js" ) )
						EventBus.instance.post( new Event.ExecuteScript( json.getString( "js" ) ) );
					handler.onSuccess( json );
				}

				@Override
				public void onException( Throwable e ) {
					handler.onException( e );
				}

				@Override
				public void onCancelled() {
					handler.onCancelled();
				}
			}
		);
	}

	public int getVersionCode() {
		return versionCode;
	}

	String getVersionName() {
		return versionName;
	}

	/**
	 * Strips a port first, e.g. "m.<domain>:8080" becomes "m.<domain>". It then compares exactly
	 * and case-sensitively against the bare domain and its www, local, m and mobile hosts.
	 */
	static boolean isOwnDomain( String domain ) {
		int portPos = domain.indexOf( ':' );
		if( portPos != -1 )
			domain = domain.substring( 0, portPos );
		return MASTER_DOMAIN.equals( domain )
			|| FULL_MASTER_DOMAIN.equals( domain )
			|| HOST.equals( domain )
			|| ( "local." + MASTER_DOMAIN ).equals( domain )
			|| ( "m." + MASTER_DOMAIN ).equals( domain )
			|| ( "mobile." + MASTER_DOMAIN ).equals( domain );
	}

	static String fullUrl( String link ) {
		if( link == null || link.length() < 2 )
			return null;

		if( link.startsWith( "//" ) )
			return "https:" + link;
		else if( link.charAt( 0 ) == '/' )
			return BASE_URL + link;

		return link;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Moves the event-bus registration from the old user to the new one, so only the current
	 * UserInfo receives events; null leaves none registered.
	 */
	void setUserInfo( UserInfo userInfo ) {
		if( this.userInfo != null )
			EventBus.instance.unregister( this.userInfo );
		this.userInfo = userInfo;
		if( userInfo != null )
			EventBus.instance.register( this.userInfo );
	}

	void setMainActivity( MainActivity mainActivity ) {
		if( mainActivity != null )
			this.mainActivity = new WeakReference<>( mainActivity );
		else
			this.mainActivity = null;
	}

	public boolean hasMainActivity() {
		return mainActivity() != null;
	}

	/**
	 * null when nothing was set, the activity was collected, or it is finishing, so callers treat
	 * a closing activity as absent.
	 */
	public MainActivity mainActivity() {
		if( mainActivity == null )
			return null;
		MainActivity activity = mainActivity.get();
		if( activity == null || activity.isFinishing() )
			return null;
		return activity;
	}

	// Debug output is disabled
	static void debug( String message ) {
	}

	/**
	 * Appends " -> <unix seconds> <text>" to the stored trail and keeps only its last 500
	 * characters. The first breadcrumb is stored without a timestamp.
	 */
	static void leaveBreadcrumb( String text ) {
		try {
			String breadcrumbs = ACRA.getErrorReporter().getCustomData( "breadcrumbs" );
			if( breadcrumbs != null ) {
				text = breadcrumbs + " -> " + (int) ( System.currentTimeMillis() / 1000 ) + " " + text;
				if( text.length() > 500 )
					text = text.substring( text.length() - 500 );
			}
			ACRA.getErrorReporter().putCustomData( "breadcrumbs", text );
		} catch( Throwable ignored ) {}
	}

	/**
	 * Creates a silent ongoing-status channel (IMPORTANCE_NONE, no badge) and the default channel
	 * used for push notifications (badge shown). NotificationChannel exists only from API 26, so
	 * callers must check the version as MessagingService does. Each channel has its own try, so
	 * one failing doesn't skip the other.
	 */
	public void createNotificationChannel() {
		NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		try {
			NotificationChannel channel = new NotificationChannel(
				ONGOING_NOTIFICATION_CHANNEL_ID,
				MASTER_DOMAIN + " Verbindungsstatus",
				NotificationManager.IMPORTANCE_NONE
			);
			channel.setLightColor( Color.BLUE );
			channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
			channel.setShowBadge( false );
			notificationManager.createNotificationChannel( channel );
		} catch( Throwable e ) {
			debug( e.toString() );
		}

		try {
			NotificationChannel channel = new NotificationChannel(
				getString( R.string.default_notification_channel ),
				MASTER_DOMAIN + " Benachrichtigungen",
				NotificationManager.IMPORTANCE_DEFAULT
			);
			channel.setLightColor( Color.BLUE );
			channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
			channel.setShowBadge( true );
			notificationManager.createNotificationChannel( channel );
		} catch( Throwable e ) {
			debug( e.toString() );
		}
	}
}
