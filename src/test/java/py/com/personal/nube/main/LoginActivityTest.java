/*
 * Checks the login screen against a fresh StorageServer, started before and stopped after each
 * test. The cases cover the local input checks and their toasts, the service's refusal message for
 * a wrong password, and the session and account saved after a right one. A last case checks that a
 * second tap while a login is running does not replace that login. Each case types into the real
 * views and waits on StandIn.settle, so AsyncTask results are in before the asserts.
 */
package py.com.personal.nube.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import py.com.personal.nube.R;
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
		// An empty line fails the first check; a line that does not start with 09, such as
		// 0881123456, fails the format check.
		StandIn.typeLogin("", StandIn.PASSWORD);
		assertEquals("Datos incorrectos.", ShadowToast.getTextOfLatestToast());

		StandIn.typeLogin("0881123456", StandIn.PASSWORD);
		assertEquals("El número de linea debe ser en el formato 09xxxxxxxx", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordShowsTheServiceMessage() throws Exception {
		LoginActivity login = StandIn.typeLogin(StandIn.LINE, "otra");
		assertEquals("Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
		// A refused login must not start any activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rightPasswordSavesTheSessionAndOpensTheBrowser() throws Exception {
		LoginActivity login = StandIn.typeLogin(StandIn.LINE, StandIn.PASSWORD);

		AppPreferences prefs = new AppPreferences(login);
		assertFalse(prefs.getSessionToken().isEmpty());
		// The stored account comes from the server's answer, so its root folder id must be the
		// server's root.
		assertEquals(server.rootId(), prefs.getInfo().getIdRecurso());
		assertEquals("Usuario " + StandIn.LINE, prefs.getInfo().getNombreCompleto());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RemoteFileBrowserActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aTapWhileLoggingInLeavesTheRunningLoginAlone() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		EditText line = (EditText) login.findViewById(R.id.login_user_te);
		line.setText(StandIn.LINE);
		((EditText) login.findViewById(R.id.login_password_te)).setText(StandIn.PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		// The line is changed and the button tapped again before settle, while the first login is
		// still pending. The saved phone number and account must still belong to the first line.
		line.setText("0981999999");
		login.findViewById(R.id.login_button).performClick();
		StandIn.settle();

		AppPreferences prefs = new AppPreferences(login);
		assertEquals(StandIn.LINE, prefs.getPhoneNumber());
		assertEquals(StandIn.LINE, prefs.getInfo().getNumeroMovil());
		assertEquals(RemoteFileBrowserActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
