/*
 * WebView chrome callbacks for the main activity: console output is logged and errors are
 * reported, and JavaScript alert, confirm and prompt dialogs are shown natively. A prompt with a
 * "mono:" default value from the app's own pages becomes a call into JsApi instead. The activity
 * and JsApi are held weakly, and each dialog callback first answers the JavaScript result itself
 * when the activity is gone or finishing. For a bridge call, the text after the prefix names a
 * JsApi method and the message is "-" or a JSON object. The method is looked up by reflection and
 * its String result becomes the prompt's value.
 */
package de.jalvivik.monorail;

import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.jalvivik.json.JSONObject;
import de.jalvivik.json.JSONValue;
import de.jalvivik.json.parser.ParseException;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class MonoWebChromeClient extends WebChromeClient {

	private final WeakReference<MainActivity> activity;
	private final WeakReference<JsApi> jsApi;
	/**
	 * Caps server reports at 20 per client instance, so a repeating page error is not sent
	 * endlessly.
	 */
	private int reportedErrors = 0;
	/**
	 * Parameter lists for the reflective lookup of one-argument JsApi methods.
	 */
	private final Class<?>[ ] signatureString = { String.class };
	private final Class<?>[ ] signatureJSON = { JSONObject.class };

	MonoWebChromeClient( MainActivity activity, JsApi jsApi ) {
		this.activity = new WeakReference<>( activity );
		this.jsApi = new WeakReference<>( jsApi );
	}

	@Override
	public boolean onConsoleMessage( ConsoleMessage cm ) {
		String message = cm.message();
		// Viewport warnings are dropped entirely, neither logged nor reported.
		if( message.startsWith( "Viewport argument key" ) )
			return true;
		// Messages starting with "onError: " are logged but not passed to reportBug here.
		boolean autoReported = message.startsWith( "onError: " );
		String consoleMessage = cm.sourceId() + " line " + cm.lineNumber() + ": " + message;
		if( consoleMessage.startsWith( "file:///android_asset/www/" ) )
			consoleMessage = consoleMessage.substring( 26 );
		MainActivity activity = this.activity.get();
		switch( cm.messageLevel() ) {
			case ERROR:
				Log.e( "webView", consoleMessage );
				// Report to server (but limit if really always the same bugs)
				if( !autoReported && reportedErrors < 20 ) {
					if( activity != null )
						consoleMessage += " currentUrl: " + activity.getCurrentUrl();
					MonoApplication.reportBug( consoleMessage );
					reportedErrors++;
				}
				break;
			case WARNING:
				Log.w( "webView", consoleMessage );
				break;
			default:
				Log.d( "webView", consoleMessage );
		}
		// Returning true marks every message as handled, so the WebView does not log it again.
		return true;
	}

	@Override
	public boolean onJsAlert( WebView view, String url, String message, final JsResult result ) {
		MainActivity activity = this.activity.get();
		// With no usable activity the alert is confirmed at once so the script can continue.
		if( activity == null || activity.isFinishing() ) {
			result.confirm();
			return true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder( activity );

		builder.setMessage( message );
		builder.setTitle( R.string.notice );
		builder.setCancelable( true );

		// OK and cancelling both confirm, as an alert has only one outcome.
		builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				result.confirm();
			}
		} );

		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				result.confirm();
			}
		} );

		// Every key goes on to the dialog: Back cancels it, which confirms through the cancel
		// listener, and a keyboard reaches the button
		builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
				return false;
			}
		} );

		AlertDialog alert = builder.create();
		alert.show();

		return true;
	}

	@Override
	public boolean onJsPrompt( WebView view, String url, String message, String defaultValue, final JsPromptResult result ) {
		MainActivity activity = this.activity.get();
		if( activity == null || activity.isFinishing() ) {
			result.cancel();
			return true;
		}

		// Bridge calls are accepted only from local asset pages or the site's logged-in Android
		// page, and only with a "mono:" default value. For example, "mono:foo" with message "-"
		// calls JsApi.foo().
		if( ( url.startsWith( "file://" ) || url.startsWith( "https://www.chatsite.example/loggedin/android" ) ) && defaultValue.startsWith( "mono:" ) ) {
			try {
				// A message that parses to something other than a JSON object fails the cast and
				// is handled like a parse error.
				String ret = receiveJsCall( defaultValue.substring( 5 ), message.equals( "-" ) ? null : (JSONObject) JSONValue.parseWithException( message ) );
				// A null result is returned to the script as an empty string.
				result.confirm( ret == null ? "" : ret );
				return true;
			} catch( ParseException | ClassCastException e ) {
				activity.warn( e );
				// Returning false leaves the prompt to the WebView's default handling.
				return false;
			}

		}

		AlertDialog.Builder builder = new AlertDialog.Builder( activity );

		builder.setMessage( message );
		final EditText input = new EditText( activity );
		if( defaultValue != null )
			input.setText( defaultValue );
		builder.setView( input );
		// Not cancelable, so only OK or Cancel answer the prompt.
		builder.setCancelable( false );

		builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				result.confirm( input.getText().toString() );
			}
		} );

		builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				result.cancel();
			}
		} );

		AlertDialog alert = builder.create();
		alert.show();

		return true;
	}

	@Override
	public boolean onJsConfirm( WebView view, String url, String message, final JsResult result ) {

		MainActivity activity = this.activity.get();
		if( activity == null || activity.isFinishing() ) {
			result.cancel();
			return false;
		}

		Utils.showConfirmation( activity, message, result, result );
		return true;
	}

	/**
	 * Chooses the overload from param: null picks the no-argument method, an object with
	 * "__string" picks the String method with that value, and any other object picks the
	 * JSONObject method. Unknown names are logged and give null.
	 */
	private String receiveJsCall( String methodName, JSONObject param ) {
		MainActivity activity = this.activity.get();
		JsApi jsApi = this.jsApi.get();
		if( activity == null || jsApi == null )
			return null;
		Method method;
		int signature;
		try {
			if( param == null ) {
				signature = 0;
				method = JsApi.class.getMethod( methodName );
			} else if( param.has( "__string" ) ) {
				signature = 1;
				method = JsApi.class.getMethod( methodName, signatureString );
			} else {
				signature = 2;
				method = JsApi.class.getMethod( methodName, signatureJSON );
			}
		} catch( NoSuchMethodException e ) {
			Log.w( "JsApi", "Invalid JsApi call " + methodName );
			return null;
		}
		// Any exception, including a ClassCastException for a non-String return, is passed to
		// activity.warn with the unwrapped cause, and null is returned.
		try {
			switch( signature ) {
				case 0:
					return (String) method.invoke( jsApi );
				case 1:
					return (String) method.invoke( jsApi, param.getString( "__string" ) );
				default:
					return (String) method.invoke( jsApi, param );
			}
		} catch( Exception e ) {
			Throwable cause = e instanceof InvocationTargetException
				? ( (InvocationTargetException) e ).getTargetException() : e;
			activity.warn( "JsApi." + methodName, cause );
		}
		return null;
	}

	// Intentionally left empty
	public void onSelectionStart( WebView v ) {
	}

}
