package py.com.personal.nube.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import py.com.personal.nube.StandIn;
import storage.StorageServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private StorageServer server;

	@Before
	public void startService() throws Exception {
		server = StandIn.start();
	}

	@After
	public void stopService() {
		server.stop();
	}

	@Test
	public void inputChecksShowTheirToasts() throws Exception {
		StandIn.typeLogin("", StandIn.PASSWORD);
		assertEquals("Datos incorrectos.", ShadowToast.getTextOfLatestToast());

		StandIn.typeLogin("0881123456", StandIn.PASSWORD);
		assertEquals("El número de linea debe ser en el formato 09xxxxxxxx", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordShowsTheServiceMessage() throws Exception {
		LoginActivity login = StandIn.typeLogin(StandIn.LINE, "otra");
		assertEquals("Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rightPasswordSavesTheSessionAndOpensTheBrowser() throws Exception {
		LoginActivity login = StandIn.typeLogin(StandIn.LINE, StandIn.PASSWORD);

		AppPreferences prefs = new AppPreferences(login);
		assertFalse(prefs.getSessionToken().isEmpty());
		assertEquals(server.rootId(), prefs.getInfo().getIdRecurso());
		assertEquals("Usuario " + StandIn.LINE, prefs.getInfo().getNombreCompleto());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RemoteFileBrowserActivity.class.getName(), next.getComponent().getClassName());
	}
}
