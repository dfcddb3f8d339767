package de.jalvivik.monorail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import de.jalvivik.eventbus.EventBus;

import java.util.concurrent.Future;

/**
 * Base of every activity: progress dialog, toasts, keyboard and logging helpers. Each activity is
 * registered on the event bus from onCreate until onDestroy, so its onSpinEvent methods receive
 * events also while another activity is in front.
 */
public class BasicActivity extends Activity {

	/**
	 * The progress dialog on screen, or null when none is shown.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.instance.register(this);
	}

	/**
	 * Unregisters first, so no event reaches an activity that is being torn down.
	 */
	@Override
	protected void onDestroy() {
		EventBus.instance.unregister(this);
		dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * Replaces any open progress dialog by a cancelable, indeterminate one. Cancelling it cancels
	 * the future, whose handler is then expected to call dismissProgressDialog.
	 */
	void showProgressDialog(String msg, final Future<?> future) {
		// At most one progress dialog is open at a time.
		dismissProgressDialog();
		try {
			// Cancelable by back or by touching outside. A dismiss through dismissProgressDialog
			// does not call onCancel.
			progressDialog = ProgressDialog.show(this, "", msg, true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// The field is cleared only if this dialog is still the current one,
							// so a dialog shown later is not lost.
							if (progressDialog == dialog)
								progressDialog = null;
							// cancel(true) also interrupts the task if it is running.
							if (future != null)
								future.cancel(true);
						}
					});
		} catch (Exception e) {
			// The window may already be gone, e.g. while finishing.
			progressDialog = null;
		}
	}

	/**
	 * Always clears the field, even when dismiss throws.
	 */
	void dismissProgressDialog() {
		final ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// Just ignore
			}
		}
	}

	void warn(String msg) {
		Log.w(getClass().getName(), msg);
		// Every warning, including those of the Throwable variants, is also reported as a bug.
		MonoApplication.reportBug(msg);
	}

	void warn(Throwable t) {
		warn(Utils.toString(t));
	}

	void warn(String msg, Throwable t) {
		warn(msg + " - " + Utils.toString(t));
	}

	void debug(String msg) {
	}

	/**
	 * Long toast; a null message shows nothing. Safe to call from any thread.
	 */
	void toast(String msg) {
		showToast(msg, Toast.LENGTH_LONG);
	}

	void toast(int resId) {
		// Resolved on the calling thread, so an unknown id throws here before anything is posted.
		showToast(getString(resId), Toast.LENGTH_LONG);
	}

	void shortToast(int resId) {
		showToast(getString(resId), Toast.LENGTH_SHORT);
	}

	private void showToast(final String msg, final int length) {
		if (msg == null)
			return;

		// Runs at once on the main thread, else it is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(BasicActivity.this, msg, length).show();
				} catch (Exception e) {
					// ignore
				}
			}
		});
	}

	/**
	 * Hides the soft keyboard, using the focused view or else the decor view for the window token.
	 */
	public void hideKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null)
			return;

		View view = getCurrentFocus();
		if (view == null)
			view = getWindow().getDecorView();
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showKeyboard(View view) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public UserInfo getUserInfo() {
		// One UserInfo shared through the application by all activities.
		return MonoApplication.instance.getUserInfo();
	}
}
