/*
 * Drives the browser's long-press and options-menu actions on a root that holds folder Fotos, with
 * subfolder 2020, and file nota.txt. Each test then checks both the list on screen and the
 * server's state, through a NubeWsClient built from the saved session. Helpers open a row's menu,
 * pick an item by index, fill the latest text dialog and accept it. Each helper ends in
 * StandIn.settle, so the request and the refreshed list are done before the asserts. Every test
 * gets a fresh server and login in setUp, and the server is stopped afterwards.
 */
package py.com.personal.nube.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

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
import py.com.personal.nube.util.FileWrapper;
import py.com.personal.nube.wsclient.NubeWsClient;
import py.com.personal.nube.wsclient.response.RespuestaRecurso;
import storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteActionsTest {

	/**
	 * Item indexes in the long-press menu, in menu order; SHARE is the fifth item, which appears
	 * only for a public file.
	 */
	private static final int RENAME = 0, COPY = 1, MOVE = 2, DELETE = 3, SHARE = 4;

	private StorageServer server;
	private long fotos;
	private long nota;
	private RemoteFileBrowserActivity browser;
	private NubeWsClient client;

	@Before
	public void logIn() throws Exception {
		server = StandIn.start();
		fotos = server.addFolder(server.rootId(), "Fotos");
		server.addFolder(fotos, "2020");
		nota = server.addFile(server.rootId(), "nota.txt", new byte[] { 1, 2, 3 });
		browser = StandIn.follow(StandIn.typeLogin(StandIn.LINE, StandIn.PASSWORD));
		AppPreferences prefs = new AppPreferences(browser);
		client = new NubeWsClient(prefs.getInfo(), prefs.getSessionToken());
	}

	@After
	public void stopService() {
		server.stop();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		ListView list = browser.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row holds a FileWrapper, and getName gives the name shown on screen.
			names.add(((FileWrapper<?>) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	private static List<String> names(List<RespuestaRecurso> resources) {
		List<String> names = new ArrayList<String>();
		for (RespuestaRecurso r : resources) {
			names.add(r.getNombreRecurso());
		}
		return names;
	}

	private AlertDialog contextMenu(int row) throws Exception {
		// Uses visible child views, which match list positions only while the list starts at its
		// top, as it does with these few entries.
		browser.getListView().getChildAt(row).performLongClick();
		StandIn.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(int row, int item) throws Exception {
		shadowOf(contextMenu(row)).clickOnItem(item);
		StandIn.settle();
	}

	private void answer(String text) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.settle();
	}

	@Test
	public void createsAFolderInTheFolderShown() throws Exception {
		shadowOf(browser).clickMenuItem(R.id.add_folder);
		StandIn.settle();
		answer("");
		// An empty name is dropped without any toast.
		assertEquals(null, ShadowToast.getLatestToast());

		shadowOf(browser).clickMenuItem(R.id.add_folder);
		StandIn.settle();
		answer("Música");
		assertEquals(browser.getString(R.string.msg_action_success), ShadowToast.getTextOfLatestToast());
		// The new folder is appended after the existing entries rather than sorted among them.
		assertEquals(List.of("Fotos", "nota.txt", "Música"), names());

		shadowOf(browser).clickMenuItem(R.id.add_folder);
		StandIn.settle();
		answer("Fotos");
		// A name already used in the folder is refused with the service's message, and the list
		// keeps its three entries.
		assertEquals("Ya existe un archivo o carpeta con ese nombre.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, names().size());

		shadowOf(browser).clickMenuItem(R.id.add_folder);
		StandIn.settle();
		// A name with a non-ASCII currency sign must reach the server and come back unchanged.
		answer("Precios en ₲");
		assertEquals("Precios en ₲", names().get(3));
	}

	@Test
	public void renamesAFileKeepingItsExtension() throws Exception {
		choose(1, RENAME);
		// The rename dialog offers the name without its extension and adds the extension back, so
		// nota becomes apuntes.txt.
		assertEquals("nota", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer("apuntes");
		assertEquals(List.of("Fotos", "apuntes.txt"), names());
		assertEquals("apuntes.txt", client.getResourceInfo(nota).getNombreRecurso());
	}

	@Test
	public void deletesIntoTheTrash() throws Exception {
		choose(1, DELETE);
		assertEquals("Eliminado correctamente.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Fotos"), names());
		// The deleted file goes to the trash bin, where it is the first entry.
		assertEquals(nota, client.listTrashBin().get(0).getIdRecurso());
	}

	/** Picks the destination by its virtual path in the copy and move dialog and accepts. */
	private void chooseTarget(String path) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) dialog.findViewById(R.id.dirs_spinner);
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			paths.add(((RespuestaRecurso) spinner.getItemAtPosition(i)).getRutaVirtual());
		}
		// The spinner lists every folder by virtual path, root first, and leaves out the file
		// itself.
		assertEquals(List.of("/", "/Fotos", "/Fotos/2020"), paths);
		spinner.setSelection(paths.indexOf(path));
		StandIn.settle();
		dialog.findViewById(R.id.accept_move_button).performClick();
		StandIn.settle();
	}

	@Test
	public void copiesIntoTheChosenFolder() throws Exception {
		choose(1, COPY);
		chooseTarget("/Fotos/2020");
		// Copying leaves the original in place in the root.
		assertEquals(List.of("Fotos", "nota.txt"), names());
		// listDirectory with true returns only folders, so its first entry under Fotos is 2020,
		// which is where the copy must be.
		List<RespuestaRecurso> copies = client.listDirectory(client.listDirectory(fotos, true).get(0).getIdRecurso(), false);
		assertEquals("nota.txt", copies.get(0).getNombreRecurso());
		// getBytes is boxed; 3 is the length of nota's content, so the copy is complete.
		assertEquals(3, copies.get(0).getBytes().intValue());
	}

	@Test
	public void movesIntoTheChosenFolderButNotIntoItself() throws Exception {
		choose(1, MOVE);
		chooseTarget("/Fotos");
		assertEquals(List.of("Fotos"), names());
		// listDirectory with false lists both folders and files.
		assertEquals(List.of("2020", "nota.txt"), names(client.listDirectory(fotos, false)));

		// Moving Fotos into its own child 2020 is refused, and Fotos keeps 2020 as its only
		// folder.
		choose(0, MOVE);
		chooseTarget("/Fotos/2020");
		assertEquals("No se puede poner una carpeta dentro de sí misma.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("2020"), names(client.listDirectory(fotos, true)));
	}

	@Test
	public void sharesTheLinkOfAPublicFileOnly() throws Exception {
		// Before the file is made public, its menu has four items and no share.
		assertEquals(4, contextMenu(1).getListView().getCount());
		server.makePublic(nota);
		ListView list = browser.getListView();
		// Entering Fotos and going back reloads the root, so the browser picks up the file's new
		// public state.
		list.performItemClick(list.getChildAt(0), 0, 0);
		StandIn.settle();
		browser.onBackPressed();
		StandIn.settle();

		choose(1, SHARE);
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the public link, built from the base URL, the resource id and the
		// file name.
		assertEquals(NubeWsClient.getBaseUrl() + "/archivo/public/" + nota + "/nota.txt", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
