package py.com.personal.nube.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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
import py.com.personal.nube.util.FileWrapper;
import py.com.personal.nube.wsclient.NubeWsClient;
import py.com.personal.nube.wsclient.response.RespuestaRecurso;
import storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private StorageServer server;
	private File sdcard;
	private final byte[] photo = new byte[300 * 1024];
	private final byte[] notes = new byte[40 * 1024];

	@Before
	public void startService() throws Exception {
		server = StandIn.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sdcard = Environment.getExternalStorageDirectory();
		new Random(7).nextBytes(photo);
		new Random(8).nextBytes(notes);
		new File(sdcard, "Documentos").mkdirs();
		Files.write(new File(sdcard, "Documentos/informe.pdf").toPath(), new byte[10]);
		Files.write(new File(sdcard, "notas.txt").toPath(), notes);
		Files.write(new File(sdcard, "foto.jpg").toPath(), photo);
		Files.write(new File(sdcard, ".oculto").toPath(), new byte[1]);
	}

	@After
	public void stopService() {
		server.stop();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((FileWrapper<?>) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	private static void tap(ListView list, int position) throws Exception {
		list.performItemClick(list.getChildAt(position), position, position);
		StandIn.settle();
	}

	@Test
	public void uploadsTheTickedFilesIntoTheFolderShown() throws Exception {
		RemoteFileBrowserActivity browser = StandIn.follow(StandIn.typeLogin(StandIn.LINE, StandIn.PASSWORD));
		shadowOf(browser).clickMenuItem(R.id.upload_file);
		LocalFileBrowserActivity local = StandIn.follow(browser);
		ListView list = local.getListView();
		TextView path = (TextView) local.findViewById(R.id.path);
		assertEquals("/", path.getText().toString());
		assertEquals(List.of("Documentos", "nubePersonal", "foto.jpg", "notas.txt"), names(list));

		tap(list, 0);
		assertEquals(List.of("informe.pdf"), names(list));
		assertEquals(sdcard.getAbsolutePath(), path.getText().toString());
		path.performClick();
		StandIn.settle();
		assertEquals("/", path.getText().toString());
		tap(list, 0);
		local.onBackPressed();
		StandIn.settle();
		assertEquals(4, list.getCount());

		local.findViewById(R.id.upload_accept_button).performClick();
		assertEquals("Seleccioná archivos para subirlos.", ShadowToast.getTextOfLatestToast());

		tap(list, 2);
		tap(list, 3);
		assertTrue(((CheckBox) list.getChildAt(3).findViewById(R.id.selectedCheckBox)).isChecked());
		local.findViewById(R.id.upload_accept_button).performClick();
		assertTrue(local.isFinishing());

		FileUploadActivity upload = StandIn.follow(local);
		assertEquals("Archivo(s) subido(s) correctamente.", ShadowToast.getTextOfLatestToast());
		View row = upload.getListView().getChildAt(0);
		assertEquals("foto.jpg", ((TextView) row.findViewById(R.id.fileName_TextView)).getText().toString());
		assertEquals("300 KB", ((TextView) row.findViewById(R.id.totalSize_TextView)).getText().toString());
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.upload_progressBar)).getProgress());
		assertEquals("100 %", ((TextView) row.findViewById(R.id.totalUploaded_textView)).getText().toString());

		AppPreferences prefs = new AppPreferences(upload);
		NubeWsClient client = new NubeWsClient(prefs.getInfo(), prefs.getSessionToken());
		List<RespuestaRecurso> root = client.listDirectory(server.rootId(), false);
		assertEquals("foto.jpg", root.get(0).getNombreRecurso());
		assertEquals("notas.txt", root.get(1).getNombreRecurso());
		String copy = new File(sdcard, "copia").getPath();
		assertArrayEquals(photo, Files.readAllBytes(client.downloadFile(root.get(0).getIdRecurso(), copy, bytes -> { }).toPath()));
		assertArrayEquals(notes, Files.readAllBytes(client.downloadFile(root.get(1).getIdRecurso(), copy, bytes -> { }).toPath()));
	}

	/** Opens the upload screen for the given files of the card, as the local browser does. */
	private FileUploadActivity upload(long targetId, String... names) throws Exception {
		String[] paths = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			paths[i] = new File(sdcard, names[i]).getPath();
		}
		Intent intent = new Intent().putExtra("filePaths", paths).putExtra("targetResourceId", targetId);
		FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, intent).setup().get();
		StandIn.settle();
		return upload;
	}

	@Test
	public void aFailedFileLeavesTheRestToTryAndASmallFileEndsAtOneHundredPercent() throws Exception {
		AppPreferences prefs = new AppPreferences(StandIn.follow(StandIn.typeLogin(StandIn.LINE, StandIn.PASSWORD)));
		NubeWsClient client = new NubeWsClient(prefs.getInfo(), prefs.getSessionToken());
		long folder = server.addFolder(server.rootId(), "Fotos");
		client.deleteResource(folder);
		Files.write(new File(sdcard, "a.txt").toPath(), "abc".getBytes());
		Files.write(new File(sdcard, "b.txt").toPath(), "abcd".getBytes());

		Intent chooser = shadowOf(upload(folder, "a.txt", "b.txt")).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Nube Android - Http Error 404"));
		assertEquals(List.of(), client.listDirectory(server.rootId(), false));

		View row = upload(server.rootId(), "b.txt").getListView().getChildAt(0);
		assertEquals("100 %", ((TextView) row.findViewById(R.id.totalUploaded_textView)).getText().toString());
	}
}
