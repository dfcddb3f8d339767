/*
 * Lets a logged-in user choose an image by gallery picker, camera or a share intent, preview it,
 * and upload it to the server's "image-upload" API into an existing album, a new album or as
 * profile photo. A chosen uri goes through showPreview(Uri), where getPathFromUri resolves a
 * readable local path or copies the content into temp slot 0, and then through
 * showPreview(String), which records fullsizePath and decodes a bounded preview. uploadPhoto
 * re-encodes the file into temp slot 1 when needed and posts it with the user's credentials and
 * album parameters. The fields tempFiles, fullsizePath and previewBitmap are shared across these
 * steps, and cleanUp resets all three and shows the pick buttons again. After a successful upload
 * a status panel offers follow-up actions that restart MainActivity at a given URL.
 */
package de.jalvivik.monorail;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.jalvivik.eventbus.EventBus;
import de.jalvivik.http.FileOutputHandler;
import de.jalvivik.http.HttpParams;
import de.jalvivik.http.JsonResponseHandler;
import de.jalvivik.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

public final class ImageUploadActivity extends BasicActivity {
	
	/**
	 * Request codes matched in onActivityResult; the permission code is matched separately in
	 * onRequestPermissionsResult, so its equal value does not clash with TAKE_PHOTO.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	private static final int LOGIN = 3;
	private static final int MY_READ_PERMISSION_REQUEST = 1;
	/**
	 * Authority for the camera output uri; getPathFromUri returns null for any uri with this
	 * authority instead of querying it.
	 */
	private static final String AUTHORITY = "de.jalvivik.fileprovider";
	
	private MyFileProvider myFileProvider;
	/**
	 * Set when launched with a shared stream; it makes back leave the activity directly and makes
	 * a granted permission reload the shared image instead of opening the picker.
	 */
	private boolean startedFromGallery = false;
	
	private ImageView imagePreview;
	private LinearLayout buttonContainer;
	private EditText pictureDescription;
	private LinearLayout newAlbumSettings;
	private EditText newAlbumName;
	private Spinner albumVisibility;
	private Spinner albumCommentable;
	private Spinner albumSpinner;
	private Button uploadButton;
	private Button photoButton;
	
	// The first element is for the original photo, the second for a downsampled copy
	private final File[] tempFiles = new File[2];
	/**
	 * Image chosen for upload; null means nothing is chosen. It is set by createTempFile(0) and
	 * showPreview(String), kept across recreation, and cleared by cleanUp.
	 */
	private String fullsizePath;
	/**
	 * Positions match the spinner items: the user's album ids followed by the sentinels "photo"
	 * and "newalbum".
	 */
	private String[] albumIds;
	private String selectedAlbum;
	private Bitmap previewBitmap;
	
	/**
	 * Indexed by the selected position of the matching spinner, so the spinner's entries must
	 * follow this order; the same holds for albumCommentableTokens.
	 */
	private final String[] albumVisibilityTokens = {
			"private", "friends", "all" };
	private final String[] albumCommentableTokens = {
			"none", "friends", "all" };
	
	private ViewAnimator container;
	private TextView uploadStatus;
	/**
	 * Server id of the last uploaded image, used to build the image tag in statusMenuClick.
	 */
	private int currentImageId;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_uploader);
		myFileProvider = new MyFileProvider();
		
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		try {
			setActionBar(toolbar);
		}
		catch (Exception e) {
			MonoApplication.reportException("setSupportActionBar", e);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setTitle(R.string.app_name);
		toolbar.setSubtitle(R.string.upload_images);
		
		imagePreview = (ImageView)findViewById(R.id.imagePreview);
		buttonContainer = (LinearLayout)findViewById(R.id.buttonContainer);
		newAlbumSettings = (LinearLayout)findViewById(R.id.newAlbumSettings);
		albumSpinner = (Spinner)findViewById(R.id.albumSpinner);
		albumVisibility = (Spinner)findViewById(R.id.newAlbumVisibility);
			// Position 1 maps to "friends" in both token arrays.
			albumVisibility.setSelection(1);
		albumCommentable = (Spinner)findViewById(R.id.newAlbumCommentable);
			albumCommentable.setSelection(1);
		uploadButton = (Button)findViewById(R.id.uploadButton);
		photoButton = (Button)findViewById(R.id.takePhoto);
		final Button pickButton = (Button)findViewById(R.id.pickImage);
		newAlbumName = (EditText)findViewById(R.id.newAlbumName);
		pictureDescription = (EditText)findViewById(R.id.pictureDescription);
		uploadStatus = (TextView)findViewById(R.id.uploadStatus);
		container = (ViewAnimator)findViewById(R.id.container);
		
		final Animation in = new AlphaAnimation(0.0f, 1.0f);
		final Animation out = new AlphaAnimation(1.0f, 0.0f);
		in.setDuration(300);
		out.setDuration(300);
		container.setInAnimation(in);
		container.setOutAnimation(out);

		pickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When a permission request is started, the picker is opened later from
				// onRequestPermissionsResult.
				if (needsPermissions()) return;
				startPicker();
			}
		});
		
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Slot 0 also becomes fullsizePath, so when the camera returns,
					// onActivityResult previews the file the camera wrote through the provider
					// uri.
					createTempFile(0);
					if (tempFiles[0] != null) {
						Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, myFileProvider.getUriForFile(ImageUploadActivity.this, AUTHORITY, tempFiles[0]));
						startActivityForResult(takePhotoIntent, TAKE_PHOTO);
					}					
				}
				catch (Exception e) {
					warn(e);
				}
			}		
		});		
		
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				uploadPhoto();
			}		
		});		
		
		albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Selections can arrive before updateUserInfo has filled albumIds, or for
				// positions beyond it; these are ignored.
				if (albumIds == null || position >= albumIds.length) return;
				selectedAlbum = albumIds[position];
				if (selectedAlbum.equals("newalbum")) {
					newAlbumSettings.setVisibility(View.VISIBLE);
					newAlbumName.requestFocus();
				}
				else {
					newAlbumSettings.setVisibility(View.GONE);
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// A restored fullsizePath keeps onResume from discarding the chosen image, and the user
		// info is restored if the application no longer holds it.
		if (savedInstanceState != null) {
			fullsizePath = savedInstanceState.getString("fullsizePath");
			if (getUserInfo() == null) {
				MonoApplication.instance.setUserInfo(
						(UserInfo)savedInstanceState.getParcelable("userInfo"));
			}
		}
		
		// If no user is logged in, this starts LoginActivity, and the album spinner is filled
		// later.
		updateUserInfo();
		checkShareIntent();		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a chosen image, any leftover preview and temp files are discarded each time the
		// activity returns to the foreground. The lock keeps a running copy's new file.
		synchronized (tempFiles) {
			if (fullsizePath == null) cleanUp();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("fullsizePath", fullsizePath);
		savedInstanceState.putParcelable("userInfo", getUserInfo());
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		if (requestCode != MY_READ_PERMISSION_REQUEST) return;
		
		// Only the first result is read, because exactly one permission is requested at a time.
		// An interrupted request has no results and counts as denied.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Utils.showConfirmation(this, getString(R.string.upload_read_denied), null, "nocancel");
		}
		else {
			// For a shared image, the grant lets checkShareIntent go on to load the stream; in
			// every other case the picker opens.
			if (startedFromGallery && checkShareIntent()) return;
			startPicker();
		}
	}
	
	// Checks if we were called from the gallery and returns true if so
	private boolean checkShareIntent() {
		// Anything but ACTION_SEND shows the pick buttons; a shared stream hides them and is
		// loaded in the background.
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		final String action = intent.getAction();
		if (!Intent.ACTION_SEND.equals(action)) {
			enablePickButtons();
			return false;
		}
		
		if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
			startedFromGallery = true;
			disablePickButtons();
			// Returning true here tells the caller the shared image is being handled even though
			// loading waits for the permission result.
			if (needsPermissions()) return true; // checked again in onRequestPermissionsResult()
			try {
				final Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
				if (uri == null) {
					enablePickButtons();
				}
				else {
					// showPreview(uri) runs the resolver query in getPathFromUri off the main
					// thread; its callback returns to the UI thread through runOnUiThread.
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							showPreview(uri);
							return null;
						}
					}.execute(null, null, null);
				}
			}
			catch (Exception e) {
				warn(e);
				enablePickButtons();
			}
		}
		return true;
	}
	
	private boolean needsPermissions() {
		// API 33 and up use the media-images permission, 23 to 32 use storage read, and older
		// versions grant at install time, so nothing is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return maybeRequestPermission(Manifest.permission.READ_MEDIA_IMAGES);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23
			return maybeRequestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		return false;
	}
	
	// returns true if a permission has been requested
	private boolean maybeRequestPermission(final String permission) {
		// Returns true both when the explanation dialog is shown and when the request is sent
		// directly; either way the caller must stop and wait for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				permission)) {
				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				Utils.showConfirmation(this, getString(R.string.upload_read_permission), 
					new Runnable() { public void run() {
						ActivityCompat.requestPermissions(ImageUploadActivity.this,
							new String[]{permission}, MY_READ_PERMISSION_REQUEST);
					}},
					new Runnable() { public void run() {
						// Declining the explanation restores the pick buttons so the user can try
						// again.
						enablePickButtons();
					}});
			}
			else {
				// Request the permission.			
				ActivityCompat.requestPermissions(this,
					new String[]{permission}, MY_READ_PERMISSION_REQUEST);
			}
				
			return true;
		}
		return false;
	}	

	private void startPicker() {
		try {
			// The result arrives in onActivityResult under PICK_PHOTO with the chosen uri as
			// intent data.
			Intent choosePicture = new Intent(Intent.ACTION_GET_CONTENT);
			choosePicture.setType("image/*");
			startActivityForResult(Intent.createChooser(choosePicture, getString(R.string.choose_picture)), PICK_PHOTO);
		}
		catch (Exception e) {
			warn(e);
			toast(R.string.error_no_image_app);
		}
	}
	
	private void uploadPhoto() {
		// The button is enabled only by disablePickButtons once an image is shown, and disabled
		// below while the upload runs, which blocks a second submission.
		if (!uploadButton.isEnabled()) return;		
		if (fullsizePath == null) {
			cleanUp();
			return;
		}
		final UserInfo userInfo = getUserInfo();
		// Without user info the login screen is started and the user must tap upload again
		// afterwards.
		if (userInfo == null) {
			updateUserInfo();
			return;
		}				
		uploadButton.setEnabled(false);
		// RESULT_OK is set as soon as an upload starts, whatever its outcome.
		setResult(RESULT_OK);
		final HttpParams params = new HttpParams();
		params.put("login", userInfo.getLogin());
		params.put("pw", userInfo.getPassword());
		params.put("target", "user");
		params.put("exif", "1");
		params.put("client", "app-android");
		// With no album selected, the upload still goes out, just without any area or album
		// parameters.
		if (selectedAlbum == null) {
			warn("selectedAlbum is null");
		}
		else if ("newalbum".equals(selectedAlbum)) {
			// A new album is sent as area 1 with name, visibility and commentable tokens; "photo"
			// uses area 0 with old=move; any other value is an existing album id.
			params.put("area_id", "1");
			params.put("album_name", newAlbumName.getText().toString());
			params.put("album_visibility", 
				albumVisibilityTokens[albumVisibility.getSelectedItemPosition()]);
			params.put("album_commentable", 
				albumCommentableTokens[albumCommentable.getSelectedItemPosition()]);
		}
		else if ("photo".equals(selectedAlbum)) {
			params.put("area_id", "0");
			params.put("old", "move");
		}
		else {
			params.put("area_id", "1");
			params.put("album_id", selectedAlbum);
		}
		params.put("description", pictureDescription.getText().toString());
		// To downsample big pictures, we write a new file and upload that.
		final String path = downsampledFile(fullsizePath);
		
		params.put("file", new File(path));
		// The returned Future lets the progress dialog cancel the request; every outcome dismisses
		// the dialog and calls cleanUp, which deletes both temp files.
		final Future<?> future = 
				MonoApplication.postApi("image-upload", params, this, 
						new JsonResponseHandler() {
					@Override public void onSuccess(JSONObject jso) {
						dismissProgressDialog();
						cleanUp();
						// A redirect restarts MainActivity at that URL, clearing the activities
						// above it, and closes this one.
						if (jso.containsKey("redirect")) {
							final Intent intent = new Intent(ImageUploadActivity.this, MainActivity.class);
							intent.addFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP | 
									Intent.FLAG_ACTIVITY_NEW_TASK);
							MainActivity.URL_AFTER_START = jso.getString("redirect");
							startActivity(intent);
							ImageUploadActivity.this.finish();
						}
						else if (jso.containsKey("error")) {
							toast((String)jso.get("error_msg"));
						}
						else {
							// Only the first entry of "results" is read; its HTML status message
							// and image id feed the status panel.
							final JSONObject result = jso.getJSONArray("results").getJSONObject(0);
							uploadSuccessful(result.getString("status_msg"), result.getInt("id"));
						}
					}
					@Override public void onException(Throwable e) {
						dismissProgressDialog();
						cleanUp();
						toast(getString(R.string.error_upload, e.toString()));
					}
					@Override public void onCancelled() {
						dismissProgressDialog();
						cleanUp();
					}
		});
		showProgressDialog(getString(R.string.status_uploading_picture), future);
	}		

	private void uploadSuccessful(String statusMessage, int id) {
		// The status message is rendered as HTML; child 1 of the animator is the status panel,
		// child 0 the upload form.
		uploadStatus.setText(Html.fromHtml(statusMessage));
		currentImageId = id;
		container.setDisplayedChild(1);
	}
	
	public void statusMenuClick(View v) {
		// The view's tag holds the action number as a string: 1 returns to the form, 2 opens the
		// blog editor, 3 the mail composer, and 4 closes. For image id 42, action 2 opens
		// "/blog/entry-edit?ta=[[img:42]]".
		final int action = Integer.parseInt((String)v.getTag());
		switch (action) {
			case 1:
				container.setDisplayedChild(0);
			break;
			case 2: case 3:
				final Intent intent = new Intent(ImageUploadActivity.this, MainActivity.class);
				intent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP | 
						Intent.FLAG_ACTIVITY_NEW_TASK);
				final String imageTag = "[[img:"+currentImageId+"]]";
				MainActivity.URL_AFTER_START = null;
				if (action == 2) {
					MainActivity.URL_AFTER_START = "/blog/entry-edit?ta="+imageTag;
				}
				else {
					MainActivity.URL_AFTER_START = "/mail/create?ta="+imageTag;
				}
				startActivity(intent);
				finish();
			break;
			case 4:
				finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case TAKE_PHOTO:
				if (resultCode == RESULT_OK) {
					disablePickButtons();
					// fullsizePath was set by createTempFile(0) before the camera started and
					// survives recreation through saved state.
					showPreview(fullsizePath);
				}
			break;
			case PICK_PHOTO:
				// A picker result without data or without a uri leaves the screen unchanged.
				if (resultCode == RESULT_OK && intent != null) {
					final Uri uri = intent.getData();
					if (uri != null) {
						disablePickButtons();
						showPreview(uri); 
					}
				}
			break;
			case LOGIN: {
				final UserInfo userInfo = getUserInfo();
				// Without a successful login there are no credentials to upload with, so the
				// activity closes.
				if (resultCode == RESULT_OK && userInfo != null) {
					userInfo.updateUserInfo();
				}
				else {
					finish();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {   
			case android.R.id.home:
				cleanUp();
				finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// While a picked image is previewed, back discards it and returns to the pick buttons; a
		// shared image, or no image, leaves the activity.
		if (!startedFromGallery && previewBitmap != null) {
			enablePickButtons();
			cleanUp();
		}
		else {
			super.onBackPressed();
		}
	}	
	
	/**
	 * Restores the initial state: pick buttons visible, preview hidden, upload disabled, bitmap
	 * recycled, both temp files deleted and fullsizePath cleared. Delete failures are ignored, and
	 * each slot is nulled regardless.
	 */
	private void cleanUp() {
		enablePickButtons();	
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		for (int i = 0; i < tempFiles.length; ++i) {
			final File file = tempFiles[i];
			if (file != null) {
				try {
					file.delete();
				}
				catch (Exception e) {}
				tempFiles[i] = null;
			}
		}		
		fullsizePath = null;
	}
	
	private void updateUserInfo() {
		final UserInfo userInfo = getUserInfo();
		if (userInfo == null) {
			final Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra(LoginActivity.EXTRA_RETURN_AFTER_LOGIN, true);
			startActivityForResult(intent, LOGIN);
			return;
		}		
		// Ids and names are built from the same lists so positions line up; two sentinel entries
		// go at the end. For albums [a, b] albumIds is [a, b, photo, newalbum], so length-2
		// selects "photo".
		final List<String> idList = Utils.toList(userInfo.getAlbumIds());
		final List<String> nameList = Utils.toList(userInfo.getAlbumNames());
		idList.add("photo");
		idList.add("newalbum");
		albumIds = new String[idList.size()];
		idList.toArray(albumIds);
		nameList.add(getString(R.string.label_profile_photo));
		nameList.add(getString(R.string.label_create_album));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, nameList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		albumSpinner.setAdapter(adapter);
		// If the intent asked for a specific album, set the spinner accordingly
		final String url = getIntent().getStringExtra("de.jalvivik.uploadconf");
		if (url != null) {
			// A profile-photo upload URL selects the "photo" entry.
			if (url.startsWith("/image/photo-upload")) {
				albumSpinner.setSelection(albumIds.length-2);
			}
			else {
				debug(url);
				// Reads the "album" parameter from the query after '?'; without one the spinner
				// keeps the adapter's default selection.
				final String album = Utils.urlParameters(Utils.substringAfter(url, "?")).get("album");
				if (album != null) {
					for (int i = 0; i < albumIds.length; ++i) {
						if (idList.get(i).equals(album)) {
							albumSpinner.setSelection(i);
							return;
						}
					}
					// Use the first album if the given one was not found
					albumSpinner.setSelection(0);
				}
			}
		}
		else {
			albumSpinner.setSelection(0);
		}		
	}
	
	private void disablePickButtons() {
		buttonContainer.setVisibility(View.GONE);
		// Showing an image always makes it uploadable.
		uploadButton.setEnabled(true);
	}
	
	private void enablePickButtons() {
		// The camera button appears only when some app handles ACTION_IMAGE_CAPTURE.
		if (Utils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
			photoButton.setVisibility(View.VISIBLE);
		}
		else {
			photoButton.setVisibility(View.GONE);
		}
		buttonContainer.setVisibility(View.VISIBLE);
		imagePreview.setVisibility(View.GONE);
		uploadButton.setEnabled(false);
	}
	
	private void showPreview(Bitmap bitmap) {
		// A null bitmap means decoding failed, so an error is shown and picking starts again.
		if (bitmap == null) {
			toast(R.string.error_pick);
			enablePickButtons();
			return;
		}
		// The previous preview is recycled before replacement to release its pixel memory.
		if (previewBitmap != null) {
			previewBitmap.recycle();
		}
		previewBitmap = bitmap;
		imagePreview.setImageBitmap(bitmap);
		imagePreview.setVisibility(View.VISIBLE);
		disablePickButtons();
	}
	
	// Resolves the picked or shared uri to a local file; remote images are downloaded first
	private void showPreview(Uri uri) {
		getPathFromUri(uri, new Utils.Callback() {
			public void call(final Object data) {
				final String path = (String)data;
				runOnUiThread(new Runnable() {
					public void run() {
						// A null path comes from the own provider, a failed query, a path inside
						// the app's data directory, or a failed copy.
						if (path == null) {
							MonoApplication.reportBug("Picker error for uri "+uri.toString());
							toast(R.string.error_pick);
						}
						else if (path.startsWith("http://") || path.startsWith("https://")) {
							createTempFile(0);
							if (tempFiles[0] == null) return;						
							final Future<?> future = MonoApplication.httpClient().get(path, new FileOutputHandler(tempFiles[0]) {
								public void onSuccess() {
									dismissProgressDialog();
									showPreview(tempFiles[0].getAbsolutePath());
								}
							});
							showProgressDialog(getString(R.string.status_fetching_picture), future);
						}
						else {
							showPreview(path);
						}
					}
				});
			}
		});
	}
	
	private void showPreview(String path) {
		fullsizePath = path;
		// The preview bound is 2048, so a 4000x3000 image decodes at half size, 2000x1500.
		final Bitmap bitmap = downsampledBitmap(path, 2048);
		showPreview(bitmap);
	}
	
	private String downsampledFile(String path) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			// If we don't get the 'magic' bytes, the file type must be different
			final byte[] buffer = new byte[8];
			// Fewer than 8 bytes cannot be identified, so the original is uploaded unchanged.
			if (in.read(buffer, 0, 8) != 8) return path;
			// Files starting with either signature are uploaded unchanged; all others are decoded
			// and re-encoded as JPEG.
			if (
				(buffer[0] == (byte)0x47 && buffer[1] == (byte)0x49 && buffer[2] == (byte)0x46) // GIF
				||
				(buffer[0] == (byte)0x89 && buffer[1] == (byte)0x50 && buffer[2] == (byte)0x4E && // PNG
				buffer[3] == (byte)0x47 && buffer[4] == (byte)0x0D && buffer[5] == (byte)0x0A &&
				buffer[6] == (byte)0x1A && buffer[7] == (byte)0x0A)
			) {
				return path;
			}
		}
		catch (IOException e) {
			debug(e.toString());
			return path;
		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch (Exception ee) {}
		}
		// Bound 1024: a 4000x3000 image halves twice to ratio 4, giving 1000x750.
		final Bitmap bitmap = downsampledBitmap(path, 1024);
		if (bitmap == null) return path;
		
		createTempFile(1);
		// Without a temp file there is nowhere to write, so the bitmap is freed and the original
		// is used.
		if (tempFiles[1] == null) {
			bitmap.recycle();
			return path;
		}
		// We write a new file
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tempFiles[1]);
			// Quality 95; the temp path is returned only if compression succeeds, and the finally
			// block closes the stream and recycles the bitmap even on that return.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
				return tempFiles[1].getAbsolutePath();
			}
		}
		catch (IOException e) {
			debug(e.toString());
		}
		finally {
			try {
				if (out != null) out.close();
			}
			catch (Exception e) {}
			bitmap.recycle();

		}
		return path;
	}
	
	/**
	 * Halves both sides until each is below maxDimension and decodes with that power-of-two
	 * inSampleSize, then applies the EXIF orientation. If the bounds cannot be read, BitmapFactory
	 * reports -1 for both sides, the loop does not run, and the full decode returns null.
	 */
	private Bitmap downsampledBitmap(String path, int maxDimension) {
		debug("downsampledBitmap: "+path);
		int width;
		int height;
		int ratio;
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();		
			options.inJustDecodeBounds = true;
			// This just computes the bitmap's bounds
			BitmapFactory.decodeFile(path, options);
			
			width = options.outWidth;
			height = options.outHeight;
			ratio = 1;
			while (width >= maxDimension || height >= maxDimension) {
				width >>= 1;
				height >>= 1;
				ratio <<= 1;
			}
		}			
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = ratio;
		options.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) return null;
		try {
			final ExifInterface exif = new ExifInterface(path);
			// 0 means the tag is missing; normal and unrecognised values reach the default case
			// and keep the bitmap as decoded.
			final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			if (orientation > 0) {
				final Matrix matrix = new Matrix();
				switch (orientation) {
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						matrix.setScale(-1f, 1f);
					break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.setRotate(180f);
					break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						matrix.setRotate(180f);
						matrix.postScale(-1f, 1f);
					break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						matrix.setRotate(90f);
						matrix.postScale(-1f, 1f);
					break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.setRotate(90f);
					break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						matrix.setRotate(-90f);
						matrix.postScale(-1f, 1f);
					break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.setRotate(-90f);
					break;
					default:
						return bitmap;
				}
				final Bitmap transformed = 
						Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// createBitmap can return its source when the matrix changes nothing, so only a
				// distinct source is recycled.
				if (bitmap != transformed) {
					bitmap.recycle();
				}
				return transformed;
			}
		}
		catch (Throwable e) {
			// If EXIF reading fails, the decoded bitmap is kept without reorientation.
			warn("EXIF re-orient", e);
		}
		return bitmap;
	}
	
	private void getPathFromUri(Uri uri, final Utils.Callback callback) {
		debug("getPathFromUri: "+uri.toString());
		// Camera output uris from the own provider yield null so they are not resolved through the
		// content resolver.
		if (AUTHORITY.equals(uri.getAuthority())) {
			callback.call(null);
			return;
		}
		boolean isGooglePhotosUri = false;
		// Gallery3d uris are redirected to the Google gallery provider, whose content is copied
		if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
			// The rewritten uri is marked so the DATA column is skipped and its content is always
			// copied.
			uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
			isGooglePhotosUri = true;
		}
		
		final ContentResolver resolver = getContentResolver();
		// A final copy of the possibly rewritten uri for the background copy task.
		final Uri inputUri = uri;
				
		Cursor cursor;
		try {
			cursor = resolver.query(uri, null, null, null, null);
		}
		catch (Throwable e) {
			MonoApplication.reportException("Exception during getPathFromUri", e);
			callback.call(null);
			return;
		}		
		// Without a cursor, the uri's own path is used, as for file uris, unless it lies inside
		// the app's data directory.
		if (cursor == null) {
			final String uriPath = uri.getPath();
			callback.call(uriPath != null && isInAppDataDir(uriPath) ? null : uriPath);
			return;
		}
		try {
			// Gallery provider uris name no file, so their content is copied below.
			if (!isGooglePhotosUri && cursor.moveToFirst()) {
				// The DATA column gives a direct file path when the provider exposes one; a
				// missing column, a null value or a path in the app's data directory falls through
				// to copying.
				final int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (columnIndex != -1) {
					final String filePath = cursor.getString(columnIndex);
					cursor.close();
					if (filePath != null && !isInAppDataDir(filePath)) {
						callback.call(filePath);
						return;
					}
				}
			}
			if (cursor != null) cursor.close();
		}
		catch (Throwable e) {
			warn(e);
		}
		// We need to copy the file
		new AsyncTask<Void, Void, Void>() {
			
			// Copies the stream into temp slot 0 in 4 KB chunks on a background thread; the
			// callback receives the copy's path, or null on failure, on that thread.
			protected Void doInBackground(Void... params) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = resolver.openInputStream(inputUri);
					// The file is kept here, as cleanUp may clear its slot while the copy runs
					final File file;
					// Holding the same lock as onResume keeps cleanUp from running between
					// creating the slot and reading it.
					synchronized (tempFiles) {
						createTempFile(0);
						file = tempFiles[0];
					}
					if (file == null) return null;
					out = new FileOutputStream(file);
					
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1){
						out.write(buffer, 0, len);
					}
					// Closing before the callback ensures the whole file is written when it is
					// previewed.
					out.close();
					callback.call(file.getAbsolutePath());
				}
				catch (SecurityException | IOException e) {
					warn(e);
					callback.call(null);
				} 
				finally {
					try {
						if (in != null) in.close();
					} 
					catch (Exception e) {}				
					try {
						if (out != null) out.close();
					} 
					catch (Exception e) {}
				}
				return null;
			}
		}.execute();				
	}
	
	private boolean isInAppDataDir(String path) {
		try {
			// Canonical paths resolve symlinks and ".." segments, and the separator suffix keeps a
			// sibling such as dataDir plus "2" from matching; if resolution fails, the path is
			// treated as inside and rejected.
			final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			final String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		}
		catch (IOException e) {
			return true;
		}
	}
	
	private void createTempFile(int i) {
		// File.createTempFile adds a unique part to the timestamped prefix, so two calls in the
		// same second do not collide.
		final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		try {
			final File storage = new File(Utils.preferredCacheDir(this), "photos");
			if (!storage.exists()) {
				storage.mkdirs();
			}
			tempFiles[i] = File.createTempFile("tmpphoto"+i+timeStamp, ".tmp", storage);
			// Slot 0 also becomes the upload source, while slot 1 leaves fullsizePath alone. On
			// failure a toast is shown and the slot keeps its previous value.
			if (i == 0) fullsizePath = tempFiles[i].getAbsolutePath();
		}
		catch (Exception e) {
			toast(getString(R.string.error_creating_file, e.toString()));
			warn("createTempFile", e);
		}		
	}

	/**
	 * Rebuilds the album spinner from the current user info whenever a UserInfo event is received.
	 */
	public void onSpinEvent(UserInfo userInfo) {
		updateUserInfo();
	}
	
	public void onSpinEvent(Event.Toast ev) {
		EventBus.instance.cancelPost();
		try {
			// Shows the event's message for its length; failures while showing it are ignored.
			Toast.makeText(this, ev.message, ev.length).show();
		}
		catch (Exception e) {}
	}
}
