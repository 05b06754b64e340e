package py.com.personal.nube.wsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import py.com.personal.nube.StandIn;
import py.com.personal.nube.wsclient.response.RespuestaInfo;
import py.com.personal.nube.wsclient.response.RespuestaRecurso;
import storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class NubeWsClientTest {

	private StorageServer server;
	private NubeWsClient client;

	@Before
	public void logIn() throws Exception {
		server = StandIn.start();
		client = new NubeWsClient(Robolectric.setupActivity(Activity.class), StandIn.LINE);
		assertEquals(0, client.authenticate(StandIn.PASSWORD).getCodigo());
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void listsTheSeededFiles() throws Exception {
		long folder = server.addFolder(server.rootId(), "Fotos");
		server.addFile(server.rootId(), "nota.txt", "hola".getBytes(StandardCharsets.UTF_8));

		List<RespuestaRecurso> root = client.listDirectory(server.rootId(), false);
		assertEquals(2, root.size());
		assertEquals("Fotos", root.get(0).getNombreRecurso());
		assertEquals(folder, root.get(0).getIdRecurso());
		assertEquals(4, root.get(1).getBytes().longValue());
		// a refused listing leaves the client free for the next one
		assertThrows(RESTException.class, () -> client.listDirectory(9999L, false));
		assertEquals(2, client.listDirectory(server.rootId(), false).size());
	}

	@Test
	public void aClientBuiltFromTheStoredInfoFetchesTheAccountInfo() throws Exception {
		String token = client.authenticate(StandIn.PASSWORD).getMensaje();
		NubeWsClient stored = new NubeWsClient(client.getAccountInfo(), token);
		assertEquals(server.rootId(), stored.getAccountInfo().getIdRecurso());
	}

	@Test
	public void createAccountStoresTheAccountsDetails() throws Exception {
		assertEquals(0, client.createAccount(1L, "ana@correo.example", "Ana Benítez", "ana").getCodigo());

		NubeWsClient again = new NubeWsClient(Robolectric.setupActivity(Activity.class), StandIn.LINE);
		again.authenticate(StandIn.PASSWORD);
		RespuestaInfo info = again.getAccountInfo();
		assertEquals("ana@correo.example", info.getEmail());
		assertEquals("Ana Benítez", info.getNombreCompleto());
		assertEquals("ana", info.getNickname());
	}

	@Test
	public void trashBinHoldsWhatWasDeletedOnly() throws Exception {
		long kept = server.addFile(server.rootId(), "queda.txt", new byte[1]);
		long deleted = server.addFile(server.rootId(), "borrado.txt", new byte[2]);
		assertEquals(0, client.listTrashBin().size());

		client.deleteResource(deleted);
		List<RespuestaRecurso> trash = client.listTrashBin();
		assertEquals(1, trash.size());
		assertEquals(deleted, trash.get(0).getIdRecurso());
		assertEquals(kept, client.listDirectory(server.rootId(), false).get(0).getIdRecurso());
	}

	@Test
	public void resourceInfoGivesNameSizeAndParent() throws Exception {
		long folder = server.addFolder(server.rootId(), "Fotos");
		long file = server.addFile(folder, "playa.jpg", new byte[2048]);

		RespuestaRecurso info = client.getResourceInfo(file);
		assertEquals("playa.jpg", info.getNombreRecurso());
		assertEquals(2048, info.getBytes().intValue());
		assertEquals(folder, info.getIdRecursoPadre());
		assertThrows(IOException.class, () -> client.getResourceInfo(9999L));
	}

	@Test
	public void downloadFileWritesTheBytesAndReportsProgress() throws Exception {
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		long file = server.addFile(server.rootId(), "datos.bin", content);
		File target = File.createTempFile("descarga", ".bin");
		List<Long> progress = new ArrayList<Long>();

		File downloaded = client.downloadFile(file, target.getPath(), progress::add);
		assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
		assertEquals(Long.valueOf(5000), progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++) {
			assertEquals(true, progress.get(i) > progress.get(i - 1));
		}
		assertThrows(RESTException.class, () -> client.downloadFile(9999L, target.getPath(), progress::add));
	}
}
