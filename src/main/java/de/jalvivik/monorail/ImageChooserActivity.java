package de.jalvivik.monorail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Lets the user pick an image with the system picker and returns its Uri as the result data with
 * RESULT_OK, or RESULT_CANCELED when nothing was picked. It has no layout of its own.
 */
public final class ImageChooserActivity extends BasicActivity {

	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a recreation the picker is already open and its result still comes here.
		if (savedInstanceState != null)
			return;

		try {
			final Intent choosePicture = new Intent(Intent.ACTION_GET_CONTENT);
			choosePicture.setType("image/*");
			startActivityForResult(Intent.createChooser(choosePicture,
					getString(R.string.choose_picture)), PICK_IMAGE);
		} catch (Exception e) {
			warn(e);
			toast(R.string.error_no_image_app);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored and the activity stays open.
		if (requestCode != PICK_IMAGE)
			return;

		// RESULT_OK without data or without a Uri counts as cancelled.
		final Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
		if (uri != null) {
			// The caller may read the picked content through the granted permission.
			final Intent result = new Intent();
			result.setData(uri);
			result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Finishes in every case, so the chooser never stays on screen.
		finish();
	}
}
