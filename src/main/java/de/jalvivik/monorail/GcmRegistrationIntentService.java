/*
 * Background job that sends this device's push token with the user's credentials to the server's
 * push-registration API. onHandleWork takes the token from the intent or, if absent, asks Firebase
 * for it asynchronously; registerToken then takes the credentials from the current user info or
 * from the saved login preferences. Without a login and a password, nothing is sent.
 */
package de.jalvivik.monorail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.jalvivik.http.HttpParams;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class GcmRegistrationIntentService extends JobIntentService {
    public static final String TAG = "GcmRegistration";

    /**
     * JobIntentService expects the same job ID for the same service class on every enqueue.
     */
    static final int JOB_ID = 1;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmRegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The caller can supply a known token under the TAG key; without it, the current token is
        // fetched first.
        final String currentToken = intent.getStringExtra(TAG);
        if (currentToken == null) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure the error is only logged and no registration is sent.
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            registerToken(task.getResult());
                        }
                    });
        } else {
            registerToken(currentToken);
        }
    }

    private void registerToken(String token) {
        Log.d("GcmRegistrationIntent", "registerToken");
        UserInfo userInfo = MonoApplication.instance.getUserInfo();
        HttpParams params = new HttpParams("type", "google", "token", token);

        if (userInfo != null) {
            params.put("login", userInfo.getLogin());
            params.put("pw", userInfo.getPassword());
        } else {
            // try to recover credentials
            SharedPreferences preferences = getSharedPreferences("LoginCreds", 0);
            // The password key is derived from the lowercased login: lastUsername "User1" reads
            // "pw-user1".
            String lastUsername = preferences.getString("lastUsername", "");
            if ("".equals(lastUsername)) return;
            String password = preferences.getString("pw-" + lastUsername.toLowerCase(), "");
            if ("".equals(password)) return;
            params.put("login", lastUsername);
            params.put("pw", password);
        }

        // Sent only when a login and a password were found; both early returns above skip the API
        // call.
        MonoApplication.postApi("push-registration", params, null);
    }
}
