/*
 * Checks browsing, opening files, account info and session handling in RemoteFileBrowserActivity.
 * The server is seeded with Fotos, Fotos/2020, a 4-byte nota.txt in the root and a 3000-byte
 * playa.jpg in Fotos. Each test logs in and follows into the browser; rows are read from the
 * ListView's visible children. tap clicks a row and settles, so the listing or download has
 * finished before the asserts. Some tests change the server behind the app's back through
 * NubeWsClient, by signing out or deleting, to see how the screen reports the refused request.
 */
package py.com.personal.nube.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import py.com.personal.nube.R;
import py.com.personal.nube.StandIn;
import py.com.personal.nube.wsclient.NubeWsClient;
import py.com.personal.nube.wsclient.response.RespuestaInfo;
import storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteFileBrowserActivityTest {

	private StorageServer server;
	private long fotos;
	private long nota;
	private RemoteFileBrowserActivity browser;
	/**
	 * Filled with i*7 truncated to a byte, so the downloaded copy can be compared byte for byte.
	 */
	private final byte[] photo = new byte[3000];

	@Before
	public void logIn() throws Exception {
		server = StandIn.start();
		fotos = server.addFolder(server.rootId(), "Fotos");
		server.addFolder(fotos, "2020");
		nota = server.addFile(server.rootId(), "nota.txt", "hola".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) (i * 7);
		}
		server.addFile(fotos, "playa.jpg", photo);
		browser = StandIn.follow(StandIn.typeLogin(StandIn.LINE, StandIn.PASSWORD));
	}

	@After
	public void stopService() {
		server.stop();
	}

	private View row(int position) {
		return browser.getListView().getChildAt(position);
	}

	private String rowText(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private void tap(int position) throws Exception {
		ListView list = browser.getListView();
		list.performItemClick(row(position), position, position);
		StandIn.settle();
	}

	@Test
	public void browsesFoldersAndGoesBackUp() throws Exception {
		assertEquals(2, browser.getListView().getCount());
		assertEquals("Fotos", rowText(0, R.id.fileNameTextView));
		assertEquals("nota.txt", rowText(1, R.id.fileNameTextView));
		// Sizes are shown in whole KB rounded down, so 4 bytes reads 0 KB and 3000 bytes reads 2
		// KB.
		assertTrue(rowText(1, R.id.infoTextView).matches("Actualizado al \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d - 0 KB"));
		ImageView icon = (ImageView) row(1).findViewById(R.id.icon);
		// The icon is chosen from the txt extension.
		assertEquals(R.drawable.text_txt, shadowOf(icon.getDrawable()).getCreatedFromResId());
		View header = browser.findViewById(R.id.remote_filebrowser_header);
		// The back header is hidden at the root; inside a folder it shows ../ followed by the
		// current folder's name.
		assertEquals(View.GONE, header.getVisibility());

		tap(0);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("../Fotos", ((TextView) browser.findViewById(R.id.remote_filebrowser_back_tv)).getText().toString());
		assertEquals("2020", rowText(0, R.id.fileNameTextView));
		assertEquals("playa.jpg", rowText(1, R.id.fileNameTextView));
		assertTrue(rowText(1, R.id.infoTextView).endsWith(" - 2 KB"));

		tap(0);
		assertEquals("../2020", ((TextView) browser.findViewById(R.id.remote_filebrowser_back_tv)).getText().toString());
		// The header's back button goes up one level, from 2020 to Fotos, as the system back key
		// does.
		browser.findViewById(R.id.remote_filebrowser_back_button).performClick();
		StandIn.settle();
		assertEquals("../Fotos", ((TextView) browser.findViewById(R.id.remote_filebrowser_back_tv)).getText().toString());

		browser.onBackPressed();
		StandIn.settle();
		assertEquals(View.GONE, header.getVisibility());
		assertEquals("Fotos", rowText(0, R.id.fileNameTextView));
		assertEquals(2, browser.getListView().getCount());
	}

	@Test
	public void downloadsAFileOnceAndOpensIt() throws Exception {
		File cached = new File(Environment.getExternalStorageDirectory(), "nubePersonal/playa.jpg");
		// a stale copy of another size is fetched again
		Files.write(cached.toPath(), new byte[10]);
		// Opens Fotos, where the image is row 1.
		tap(0);

		tap(1);
		// The stale cached file has been replaced by the server's 3000 bytes.
		assertArrayEquals(photo, Files.readAllBytes(cached.toPath()));
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(cached.getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());

		// With the server stopped, opening the file again still works, so a cached copy of the
		// right size is reused without a request.
		server.stop();
		tap(1);
		view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(cached.getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());
		// Started again, so stopService finds a server to stop.
		server = StandIn.start();
	}

	@Test
	public void anExpiredSessionReportsTheRefusedDownloadAndListing() throws Exception {
		AppPreferences prefs = new AppPreferences(browser);
		// Ending the session from a separate client makes the app's next requests fail.
		new NubeWsClient(prefs.getInfo(), prefs.getSessionToken()).signOut();

		tap(1);
		// A refused download starts the error-report chooser and leaves no nota.txt in the cache.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "nubePersonal/nota.txt").exists());

		tap(0);
		// A refused listing of Fotos starts the same chooser.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());
	}

	private Dialog openAccountInfo() throws Exception {
		shadowOf(browser).clickMenuItem(R.id.account_info);
		StandIn.settle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void accountInfoShowsUsageAndClearsTheCache() throws Exception {
		File temp = new File(Environment.getExternalStorageDirectory(), "nubePersonal");
		// 1536 bytes, so the cache line reads 1536 / 1024 = 1.5 KB.
		Files.write(new File(temp, "viejo.bin").toPath(), new byte[1536]);

		Dialog info = openAccountInfo();
		assertEquals("Usuario " + StandIn.LINE, text(info, R.id.user_name_tv));
		// The 3004 bytes of the two files are 3004 / 1024 ≈ 2.93, shown with one decimal as 2.9
		// KB; against a 5 GB plan this rounds to 0.00%.
		assertEquals("Utilizaste 2.9 KB (0.00%)  de 5.0 GB", text(info, R.id.account_ussage));
		assertEquals("Estás utiilizando 1.5 KB de memoria local.", text(info, R.id.cache_size));

		info.findViewById(R.id.clear_cache).performClick();
		StandIn.settle();
		assertEquals("Se han eliminado los archivos temporales.", ShadowToast.getTextOfLatestToast());
		// Clearing the cache deletes the folder's files but keeps the folder.
		assertEquals(0, temp.list().length);
		assertTrue(temp.isDirectory());
	}

	@Test
	public void usagePercentageKeepsTwoDecimals() throws Exception {
		AppPreferences prefs = new AppPreferences(browser);
		RespuestaInfo info = prefs.getInfo();
		// One byte used of a 3-byte plan gives 1 / 3 = 33.33%, kept to two decimals; sizes under 1
		// KB are shown in bytes with one decimal.
		info.setTamPlan(3);
		info.setTamNormal(1);
		prefs.saveInfo(info);
		assertEquals("Utilizaste 1.0 bytes (33.33%)  de 3.0 bytes", text(openAccountInfo(), R.id.account_ussage));
	}

	@Test
	public void signOutEndsTheSessionAndClosesTheBrowser() throws Exception {
		AppPreferences prefs = new AppPreferences(browser);
		shadowOf(browser).clickMenuItem(R.id.close_session);
		StandIn.settle();
		assertTrue(browser.isFinishing());
		// After the app signs out, the saved token no longer works, so a second sign-out returns
		// FALSE.
		assertEquals(Boolean.FALSE, new NubeWsClient(prefs.getInfo(), prefs.getSessionToken()).signOut());
	}

	@Test
	public void aFailedActionStartsTheErrorReport() throws Exception {
		AppPreferences prefs = new AppPreferences(browser);
		// The file is deleted on the server while it is still listed, so deleting it again from
		// the menu, item 3, fails.
		new NubeWsClient(prefs.getInfo(), prefs.getSessionToken()).deleteResource(nota);

		row(1).performLongClick();
		StandIn.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		StandIn.settle();

		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The failure offers a mail-type message through a chooser.
		assertEquals("message/rfc822", mail.getType());
	}
}
