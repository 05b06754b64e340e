package py.com.personal.nube.wsclient;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import py.com.personal.nube.StandIn;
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
	}
}
