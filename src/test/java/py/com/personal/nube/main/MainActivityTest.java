/*
 * Exercises the home screen after a real login: the intents its buttons start, and the camera flow
 * through LoadImageActivity into FileUploadActivity and back out of the server. setUp logs in,
 * discards the activity the login started, marks external storage mounted and builds MainActivity
 * with the line number extra. The camera tests register MediaScanner under the MediaStore
 * authority and write a real JPEG where the capture intent asks. They then feed a result back to
 * LoadImageActivity and follow whatever it starts.
 */
package py.com.personal.nube.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import py.com.personal.nube.R;
import py.com.personal.nube.StandIn;
import py.com.personal.nube.sources.LoadImageActivity;
import py.com.personal.nube.wsclient.NubeWsClient;
import py.com.personal.nube.wsclient.response.RespuestaRecurso;
import storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The device's media provider, which Android asks to scan the camera's output file before the
	 * capture intent leaves the app: it leaves the file's URI as it is.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		/**
		 * The remaining provider operations return null, zero or true and keep no state.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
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

	private StorageServer server;
	private MainActivity home;

	@Before
	public void logIn() throws Exception {
		server = StandIn.start();
		// Marks external storage as mounted before any activity uses the nubePersonal folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Pops the browser intent that the login started; the home screen is built directly
		// instead.
		shadowOf(StandIn.typeLogin(StandIn.LINE, StandIn.PASSWORD)).getNextStartedActivity();
		Intent start = new Intent().putExtra("lineNumber", StandIn.LINE);
		home = Robolectric.buildActivity(MainActivity.class, start).setup().get();
	}

	@After
	public void stopService() {
		server.stop();
	}

	@Test
	public void buttonsOpenTheBrowserAndTheCamera() {
		home.findViewById(R.id.accountEdit_button).performClick();
		// The account edit button must not start an activity.
		assertNull(shadowOf(home).getNextStartedActivity());

		home.findViewById(R.id.explore_remote_button).performClick();
		Intent remote = shadowOf(home).getNextStartedActivity();
		assertEquals(RemoteFileBrowserActivity.class.getName(), remote.getComponent().getClassName());
		// The line number given to MainActivity must be passed on to the browser.
		assertEquals(StandIn.LINE, remote.getStringExtra("lineNumber"));

		home.findViewById(R.id.camera_button).performClick();
		assertEquals(LoadImageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	private LoadImageActivity openCamera() throws Exception {
		// Installed before the tap, so the media provider is in place when LoadImageActivity sends
		// its capture intent.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		home.findViewById(R.id.camera_button).performClick();
		return StandIn.follow(home);
	}

	@Test
	public void uploadsThePhotoIntoTheRoot() throws Exception {
		LoadImageActivity camera = openCamera();
		Intent capture = shadowOf(camera).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Compared as canonical paths, so the different spellings of the external storage path
		// still match.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "nubePersonal").getCanonicalPath(),
				photo.getParentFile().getCanonicalPath());
		// Acts as the camera: writes a 64 by 48 black JPEG to the requested output path, since the
		// upload reads that file.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);

		// RESULT_OK with an empty intent is enough, because LoadImageActivity reads only its own
		// photo field.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
		assertTrue(camera.isFinishing());
		FileUploadActivity upload = StandIn.follow(camera);
		assertEquals("Archivo(s) subido(s) correctamente.", ShadowToast.getTextOfLatestToast());

		AppPreferences prefs = new AppPreferences(upload);
		NubeWsClient client = new NubeWsClient(prefs.getInfo(), prefs.getSessionToken());
		// The server listing is read directly; the uploaded photo must be the root's first entry
		// and keep its local file name.
		List<RespuestaRecurso> root = client.listDirectory(server.rootId(), false);
		assertEquals(photo.getName(), root.get(0).getNombreRecurso());
		// The download is written beside the photo with a .bajada suffix so the two files can be
		// compared; progress updates are ignored.
		File copy = client.downloadFile(root.get(0).getIdRecurso(), photo.getPath() + ".bajada", bytes -> { });
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void cancelledPhotoJustCloses() throws Exception {
		LoadImageActivity camera = openCamera();
		Intent capture = shadowOf(camera).getNextStartedActivity();
		// A cancelled capture with no data intent only finishes LoadImageActivity and starts
		// nothing.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertTrue(camera.isFinishing());
		assertNull(shadowOf(camera).getNextStartedActivity());
	}
}
