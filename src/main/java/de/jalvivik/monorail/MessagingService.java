/*
 * Turns incoming push messages into a single status-bar notification, and hands each new push
 * token to the registration work. onMessageReceived reads the data map and drops any message whose
 * time is not newer than the last one stored for the same uid in the "gcm" preferences. A zero
 * badge clears the notification. Otherwise a notification is posted under one fixed ID, and only
 * while no main activity is alive, so each new message replaces the previous one.
 * cancelNotification uses that same ID, which lets other code remove it.
 */
package de.jalvivik.monorail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.jalvivik.monorail.chat.ChatService;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

	/**
	 * Every notification posted here shares this ID, so a newer message replaces the one shown and
	 * cancelNotification removes it.
	 */
	private static final int GCM_NOTIFICATION_ID = 2;

	/**
	 * Any failure while removing the notification is swallowed, so callers need no error handling.
	 */
	static void cancelNotification( Context context ) {
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService( NOTIFICATION_SERVICE );
			if( notificationManager != null )
				notificationManager.cancel( GCM_NOTIFICATION_ID );
		} catch( Throwable ignored ) {}
	}

	@Override
	public void onNewToken( String token ) {
		super.onNewToken( token );
		Log.d( "GcmListenerService", "onNewToken: " + token );
		Context context = getApplicationContext();
		// The token travels as an extra keyed by the service's TAG and is processed by enqueued
		// work rather than inside this callback.
		Intent intent = new Intent( context, GcmRegistrationIntentService.class );
		intent.putExtra( GcmRegistrationIntentService.TAG, token );
		GcmRegistrationIntentService.enqueueWork( context, intent );
	}

	@Override
	public void onMessageReceived( RemoteMessage message ) {
		Map<String, String> params = message.getData();
		String appName = getString( R.string.app_name );
		// Missing keys fall back to defaults: badge -1 means no count was given, which is neither
		// the clearing case 0 nor a shown number.
		int badge = Utils.getInt( params, "badge", -1 );
		int uid = Utils.getInt( params, "uid", 0 );
		int online = Utils.getInt( params, "onln", 0 );
		long time = Utils.getLong( params, "time", -1L );
		String type = params.get( "type" );

		Log.d( "\"GcmListenerService", "onMessageReceived" );

		UserInfo userInfo = MonoApplication.instance.getUserInfo();
		// A message carrying both mail and stream keys for the logged-in user refreshes that
		// user's info, even if it is dropped as stale just below.
		if( params.containsKey( "mail" ) && params.containsKey( "stream" ) && userInfo != null && userInfo.getUserId() == uid )
			userInfo.updateUserInfo();

		SharedPreferences prefs = getApplicationContext().getSharedPreferences( "gcm", 0 );
		// The key is per uid, e.g. uid 42 gives "last-42". A message whose time is not greater
		// than the stored one, such as a repeat, is dropped. A missing time (-1) is always
		// dropped, because the unset stored default is also -1.
		String lastKey = "last-" + uid;
		if( prefs.getLong( lastKey, -1L ) >= time ) {
			Log.d( "GcmListenerService", "Ignored message from " + time );
			return;
		}
		prefs.edit().putLong( lastKey, time ).apply();

		Log.d( "GcmListenerService", "onMessageReceived: " + badge );
		// A zero badge means nothing is unread, so the notification is removed and nothing else
		// happens.
		if( badge == 0 ) {
			cancelNotification( getApplicationContext() );
			return;
		}

		int flags = Utils.getInt( params, "pf", 0 );

		ChatService chatService = ChatService.instance;
		// Mail messages for an online user are not shown while the chat service itself is online.
		if( online > 0 && chatService != null && chatService.getState().isOnline()
			&& type != null && type.startsWith( "mail" ) )
		{
			return;
		}
		// When the user is online but the chat service is missing or offline, bits 0x300 are added
		// to the flags that applyNotificationFlags receives.
		if( online > 0 && ( chatService == null || !chatService.getState().isOnline() ) )
			flags |= 0x300;

		// A positive badge uses the filled icon; the default -1 uses the empty one.
		int icon = badge > 0 ? R.drawable.note_icon_white : R.drawable.note_icon_white_empty;
		String newItems = Utils.getString( params, "sum", "" );
		String alert = Utils.getString( params, "msg", "" );
		String url = Utils.getString( params, "url", "" );
		// The summary, when present, wins over the alert text as the body.
		String contentText = newItems.isEmpty() ? alert : newItems;

		// Nothing is posted without alert text or while a live, non-finishing main activity
		// exists.
		if( !alert.equals( "" ) && !MonoApplication.instance.hasMainActivity() ) {
			Intent intent = new Intent( this, MainActivity.class );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			// The URL to open after start is passed only when there is no summary.
			if( !url.isEmpty() && newItems.isEmpty() )
				intent.putExtra( MonoApplication.EXTRA_URL_AFTER_START, url );
			intent.setAction( MonoApplication.ACTION_FROM_NOTIFICATION );

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
				MonoApplication.instance.createNotificationChannel();

			// From Android 12 on a mutability flag is required, so FLAG_IMMUTABLE is added.
			// FLAG_UPDATE_CURRENT refreshes the extras of an earlier pending intent with request
			// code 0.
			PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					: PendingIntent.FLAG_UPDATE_CURRENT
			);

			NotificationCompat.Builder builder = new NotificationCompat.Builder( this, getString( R.string.default_notification_channel ) )
				.setContentTitle( appName ).setContentText( contentText )
				.setSmallIcon( icon )
				.setContentIntent( pendingIntent ).setPriority( Notification.PRIORITY_DEFAULT ).setCategory( "msg" ).setAutoCancel( true );
			// A count appears only above one; a badge of 1 or -1 shows no number.
			if( badge > 1 )
				builder.setNumber( badge );
			Notification notification = builder.build();
			Utils.applyNotificationFlags( notification, flags );
			try {
				NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService( NOTIFICATION_SERVICE );
				notificationManager.notify( GCM_NOTIFICATION_ID, notification );
			} catch( NullPointerException | SecurityException ignored ) {}
		}
	}
}
