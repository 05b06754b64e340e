/*
 * Drives one launch of the app under Robolectric against a StorageServer seeded with one folder
 * and one text file. It resolves the launcher activity through the package manager instead of
 * naming it. draw builds each screen, settles it, paints it into a PNG under target/screens and
 * returns the activity, so the test can type the credentials and tap login. The next screen is
 * drawn only if the login started one, and the server is stopped in finally even when a step
 * throws.
 */
package py.com.personal.nube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import storage.StorageServer;

/**
 * Starts the app as a launcher would, under Robolectric, with the storage stand-in from stubs/
 * where nube.baseUrl points and its demo account (line 0981000000, password "demo"). It draws the
 * first screen into target/screens/<Activity>.png, logs in with the demo account and draws the
 * screen that opens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		StorageServer server = StandIn.start("0981000000", "demo");
		server.addFolder(server.rootId(), "Documentos");
		server.addFile(server.rootId(), "bienvenida.txt", "Hola".getBytes(StandardCharsets.UTF_8));
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Takes the first launcher match; if the manifest declared none, get(0) would throw.
			ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launch, 0).get(0);
			Activity login = draw(launch.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name));

			EditText line = (EditText) login.findViewById(R.id.login_user_te);
			line.setText("0981000000");
			((EditText) login.findViewById(R.id.login_password_te)).setText("demo");
			login.findViewById(R.id.login_button).performClick();
			// The login request runs as an AsyncTask, so settle waits for it and for the main
			// looper before the started activity is read.
			StandIn.settle();
			Intent next = shadowOf(login).getNextStartedActivity();
			// A refused login starts nothing, and then only the login screen is drawn.
			if (next != null) {
				draw(next);
			}
		} finally {
			server.stop();
		}
	}

	private static Activity draw(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume and makes it visible, so the
		// decor view has its size before drawing.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		StandIn.settle();
		View root = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; createBitmap throws if either the width or the
		// height is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is named after the activity's simple class name, so drawing the same activity
		// twice overwrites its PNG.
		File screen = new File("target/screens/" + activityClass.getSimpleName() + ".png");
		screen.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(screen)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen drawn: " + screen.getAbsolutePath());
		return activity;
	}
}
