/*
 * Robolectric tests that run ImageUploadActivity as a user would and check what the SiteServer
 * from App.server() receives. Images are real JPEGs written to a TemporaryFolder, some with an
 * EXIF orientation segment spliced in by jpeg, and reach the screen as a file Uri, through the
 * camera's FileProvider Uri or from the Gallery ContentProvider. The helpers follow the screen's
 * order: uploadScreen opens the screen MainActivity started, selectAlbum and type fill in the
 * form, upload waits for the enabled button and clicks it, lastUpload waits for a new server
 * entry, and statusShown and statusAction read the result page. Tests note the server's upload
 * count first, so the new upload, or its absence, is judged against it.
 */
package de.jalvivik.monorail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;

import de.jalvivik.TestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.SiteServer;

/**
 * Photo upload as the user runs it: an image from the gallery, the camera or another app's share
 * sheet, an album, a description, the upload to the stand-in and the status page; the image chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		App.reset();
	}

	/** A w x h JPEG as a camera writes it, with an EXIF orientation tag (0: none). */
	private static byte[] jpeg(int w, int h, int orientation) throws Exception {
		// ImageIO encodes a blank RGB image of the requested size; with orientation 0 those bytes
		// are returned unchanged.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		byte[] b = out.toByteArray();
		if (orientation == 0)
			return b;
		// APP1 "Exif", big-endian TIFF, one IFD entry: Orientation (0x0112), SHORT, 1 value
		byte[] app1 = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
		// The APP1 segment goes right after the two-byte start-of-image marker, ahead of
		// everything ImageIO wrote, which is where EXIF readers look for it.
		out.reset();
		out.write(b, 0, 2);
		out.write(app1);
		out.write(b, 2, b.length - 2);
		return out.toByteArray();
	}

	private File jpegFile(String name, int w, int h, int orientation) throws Exception {
		// TemporaryFolder deletes the file after the test, and newFile fails if the name already
		// exists in this test's folder.
		File f = tmp.newFile(name);
		Files.write(f.toPath(), jpeg(w, h, orientation));
		return f;
	}

	/** Opens the upload screen the main screen started. */
	private static ImageUploadActivity uploadScreen(Activity from) {
		// Takes the next intent the main screen started, checks that it targets
		// ImageUploadActivity, and builds the screen from that same intent so it sees its extras.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(ImageUploadActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ImageUploadActivity.class, intent).setup().get();
	}

	private static void selectAlbum(ImageUploadActivity up, String label) {
		Spinner albums = up.findViewById(R.id.albumSpinner);
		// Items are compared by equality with the label, so the spinner's items must be the label
		// strings themselves; idling the main looper runs the work the selection posted before the
		// caller goes on.
		for (int i = 0; i < albums.getCount(); i++)
			if (label.equals(albums.getItemAtPosition(i))) {
				albums.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// A missing album fails with its label rather than silently keeping the previous
		// selection.
		throw new AssertionError("no album " + label);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static boolean statusShown(ImageUploadActivity up) {
		// Child 1 of the container is the status page; any other child means the form is still
		// shown.
		return ((ViewAnimator) up.findViewById(R.id.container)).getDisplayedChild() == 1;
	}

	private static String status(ImageUploadActivity up) {
		return ((TextView) up.findViewById(R.id.uploadStatus)).getText().toString();
	}

	private static void upload(ImageUploadActivity up) {
		// The click happens only once the button is enabled, which the wait ties to the preview.
		TestSupport.waitFor("the preview", () -> up.findViewById(R.id.uploadButton).isEnabled());
		up.findViewById(R.id.uploadButton).performClick();
	}

	private static SiteServer.Image lastUpload(int before) {
		SiteServer s = App.server();
		// Waits until the upload list is longer than the count taken before the action, then
		// returns the newest entry.
		TestSupport.waitFor("the upload", () -> s.uploads.size() > before);
		return s.uploads.get(s.uploads.size() - 1);
	}

	private static View statusAction(ImageUploadActivity up, String tag) {
		// Status-page actions are found by view tag: in these tests "2" leads to a blog entry, "3"
		// to a new mail and "4" only closes the screen.
		return up.findViewById(R.id.container).findViewWithTag(tag);
	}

	@Test
	public void aPickedImageGoesUprightAndScaledIntoANewAlbumAndTheStatusPageOpensABlogEntry() throws Exception {
		MainActivity main = App.login("bob", "bobpass1");
		int before = App.server().uploads.size();
		// The main screen's add-photo control is found by its view tag and starts
		// ImageUploadActivity.
		main.getWindow().getDecorView().findViewWithTag("add_photo").performClick();
		ImageUploadActivity up = uploadScreen(main);

		// the first pick asks for the permission to read images; the user grants it
		up.findViewById(R.id.pickImage).performClick();
		// Robolectric shows no system dialog, so the permission is granted on the application and
		// the result is delivered by hand with request code 1.
		String permission = shadowOf(up).getLastRequestedPermission().requestedPermissions[0];
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		up.onRequestPermissionsResult(1, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent picker = shadowOf(up).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		File photo = jpegFile("beach.jpg", 1600, 800, 6); // 6: rotate 90
		// receiveResult hands the picker's plain file Uri to the screen as onActivityResult would.
		shadowOf(up).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// Choosing the create-album item brings in the new-album fields; the server records name,
		// visibility and commentable, which the assertion joins as Ostsee/all/friends.
		selectAlbum(up, up.getString(R.string.label_create_album));
		type(up, R.id.newAlbumName, "Ostsee");
		((Spinner) up.findViewById(R.id.newAlbumVisibility)).setSelection(2);
		type(up, R.id.pictureDescription, "Abends am Strand");
		upload(up);

		SiteServer.Image im = lastUpload(before);
		TestSupport.waitFor("the status page", () -> statusShown(up));
		SiteServer.Album album = App.server().album(im.albumId);
		assertEquals("Ostsee/all/friends", album.name + "/" + album.visibility + "/" + album.commentable);
		assertEquals("Abends am Strand", im.description);
		BufferedImage sent = ImageIO.read(new ByteArrayInputStream(im.data));
		// 1600x800 with orientation 6 is turned to 800x1600 and then halved to 400x800, taking the
		// long side from 1600 to 800, below 1024.
		assertEquals("upright, halved below 1024", "400x800", sent.getWidth() + "x" + sent.getHeight());
		assertEquals("Dein Bild wurde in das Album Ostsee hochgeladen.", status(up));

		// Tag "2" sets URL_AFTER_START to a new blog entry quoting the image by id, starts
		// MainActivity and finishes the upload screen.
		statusAction(up, "2").performClick();
		assertEquals("/blog/entry-edit?ta=[[img:" + im.id + "]]", MainActivity.URL_AFTER_START);
		assertEquals(MainActivity.class.getName(), shadowOf(up).getNextStartedActivity().getComponent().getClassName());
		assertTrue(up.isFinishing());
	}

	@Test
	public void aPhotoFromTheCameraBecomesTheProfilePhotoAndGoesIntoAMail() throws Exception {
		MainActivity main = App.login("carla", "carla123");
		int before = App.server().uploads.size();
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Registers an activity for the capture intent, so a camera app appears to exist; the
		// visibility check below depends on it.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(capture, new android.content.pm.ResolveInfo());
		MonoWebView web = App.webView(main);
		// The page's request for /image/photo-upload is intercepted by the WebView client, which
		// opens the upload screen with the profile photo preselected.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, MonoApplication.BASE_URL + "/image/photo-upload");
		ImageUploadActivity up = uploadScreen(main);
		assertEquals(up.getString(R.string.label_profile_photo), ((Spinner) up.findViewById(R.id.albumSpinner)).getSelectedItem());

		assertEquals("a camera app is there", View.VISIBLE, up.findViewById(R.id.takePhoto).getVisibility());
		up.findViewById(R.id.takePhoto).performClick();
		Intent camera = shadowOf(up).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output Uri comes from the app's FileProvider; writing through openFileDescriptor
		// plays the camera app, and the null result data then means the photo is in that file.
		assertEquals("de.jalvivik.fileprovider", output.getAuthority());
		// the camera app writes through the granted Uri
		ParcelFileDescriptor fd = up.getContentResolver().openFileDescriptor(output, "w");
		try (OutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
			out.write(jpeg(300, 200, 0));
		}
		shadowOf(up).receiveResult(camera, Activity.RESULT_OK, null);
		type(up, R.id.pictureDescription, "Ich");
		upload(up);

		SiteServer.Image im = lastUpload(before);
		TestSupport.waitFor("the status page", () -> statusShown(up));
		// A profile photo is stored with album id 0, and the account's photo path points at the
		// new image.
		assertEquals(0, im.albumId);
		assertEquals(300, ImageIO.read(new ByteArrayInputStream(im.data)).getWidth());
		assertEquals("/image/" + im.id + ".jpg", App.server().account("carla").photo);
		assertEquals("Dein neues Profilfoto ist gespeichert.", status(up));
		statusAction(up, "3").performClick();
		assertEquals("/mail/create?ta=[[img:" + im.id + "]]", MainActivity.URL_AFTER_START);
	}

	/** Another app's gallery, whose content the upload screen copies; it answers once the screen is up. */
	public static final class Gallery extends ContentProvider {
		/**
		 * Set by the test before the share starts; query and openFile both read it.
		 */
		static File file;
		/**
		 * query blocks until this is counted down, so the screen's lookup cannot finish before the
		 * activity is built, and query must run off the thread that calls setup(); once counted
		 * down, later queries pass straight through.
		 */
		static final CountDownLatch shown = new CountDownLatch(1);

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			try {
				shown.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Only DISPLAY_NAME is returned, whatever the projection, as one row holding the
			// file's name.
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			c.addRow(new Object[] {file.getName()});
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The requested mode is ignored; every open is read-only.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void anImageSharedByAnotherAppIsUploadedAfterTheLoginIntoAnAlbum() throws Exception {
		App.server();
		int before = App.server().uploads.size();
		Gallery.file = jpegFile("shared.jpg", 640, 480, 0);
		Robolectric.setupContentProvider(Gallery.class, "org.example.gallery");
		// The read permission is granted up front, so no permission request comes between the
		// share and the login.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.example.gallery/images/17"));
		ImageUploadActivity up = Robolectric.buildActivity(ImageUploadActivity.class, share).setup().get();
		Gallery.shown.countDown();

		// nobody is logged in: the login screen comes first and returns
		Intent loginIntent = shadowOf(up).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		App.typeAndLogin(login, "bob", "bobpass1");
		TestSupport.waitFor("the login", login::isFinishing);
		// The login's result code and intent go back to the upload screen as its activity result;
		// more than two spinner items is taken as bob's albums having arrived.
		shadowOf(up).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		TestSupport.waitFor("bob's albums", () -> ((Spinner) up.findViewById(R.id.albumSpinner)).getCount() > 2);

		selectAlbum(up, "Berlin");
		type(up, R.id.pictureDescription, "Geteilt");
		upload(up);
		SiteServer.Image im = lastUpload(before);
		TestSupport.waitFor("the status page", () -> statusShown(up));
		assertEquals("Berlin", App.server().album(im.albumId).name);
		assertEquals("Geteilt", im.description);
		assertEquals("Dein Bild wurde in das Album Berlin hochgeladen.", status(up));
		// Tag "4" only finishes the screen.
		statusAction(up, "4").performClick();
		assertTrue(up.isFinishing());
	}

	@Test
	public void anUploadTheServerRefusesShowsItsErrorAndStaysOnTheForm() throws Exception {
		MainActivity main = App.login("dieter", "dieter99");
		int before = App.server().uploads.size();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
		main.getWindow().getDecorView().findViewWithTag("add_photo").performClick();
		ImageUploadActivity up = uploadScreen(main);
		up.findViewById(R.id.pickImage).performClick();
		shadowOf(up).receiveResult(shadowOf(up).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(jpegFile("x.jpg", 100, 100, 0))));
		selectAlbum(up, up.getString(R.string.label_create_album));
		// No album name was typed, so the text shows as a toast, no upload reaches the server list
		// and the form stays displayed.
		upload(up);
		TestSupport.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Bitte gib einen Namen für das neue Album an.", ShadowToast.getTextOfLatestToast());
		assertEquals(before, App.server().uploads.size());
		assertTrue(!statusShown(up));
	}

	@Test
	public void afterADenialTheExplanationComesBeforeTheRequestAndAnInterruptedRequestCountsAsDenied() {
		MainActivity main = App.login("bob", "bobpass1");
		String permission = android.Manifest.permission.READ_MEDIA_IMAGES;
		// With the rationale marked as due, the pick shows an explanation dialog before any
		// permission request.
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		main.getWindow().getDecorView().findViewWithTag("add_photo").performClick();
		ImageUploadActivity up = uploadScreen(main);
		up.findViewById(R.id.pickImage).performClick();
		assertNull("no request before the explanation", shadowOf(up).getLastRequestedPermission());
		AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(up.getString(R.string.upload_read_permission), message(explanation));
		explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the request posted by the confirmation reach the shadow.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(permission, shadowOf(up).getLastRequestedPermission().requestedPermissions[0]);
		assertSame("no second explanation", explanation, ShadowDialog.getLatestDialog());

		// Empty arrays are what an interrupted request returns, and they must count as a denial.
		up.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(up.getString(R.string.upload_read_denied), message((AlertDialog) ShadowDialog.getLatestDialog()));
		// The next started activity is the permission request itself, which shows that the picker
		// was never launched.
		assertEquals("the request, no picker", "android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(up).getNextStartedActivity().getAction());
	}

	private static String message(AlertDialog d) {
		// Reads the dialog's message through the platform's android.R.id.message view.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void theImageChooserHandsBackThePickedImage() {
		MainActivity main = App.login("bob", "bobpass1");
		// The chooser screen in turn starts the system chooser as soon as it is set up.
		main.startImageChooserActivity();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, intent).setup().get();
		Intent picker = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		Uri picked = Uri.parse("content://org.example.gallery/images/3");
		// Delivering RESULT_OK with a Uri makes the chooser finish and hand the same Uri back to
		// its caller.
		shadowOf(chooser).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(picked, shadowOf(chooser).getResultIntent().getData());
	}
}
