package py.com.personal.nube.main;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import py.com.personal.nube.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void inputChecksShowTheirToasts() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.login_button).performClick();
		assertEquals("Datos incorrectos.", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.login_user_te)).setText("0881123456");
		((EditText) login.findViewById(R.id.login_password_te)).setText("secreto");
		login.findViewById(R.id.login_button).performClick();
		assertEquals("El número de linea debe ser en el formato 09xxxxxxxx", ShadowToast.getTextOfLatestToast());
	}
}
