package py.com.personal.nube;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import py.com.personal.nube.main.LoginActivity;
import storage.StorageServer;

/**
 * Starts the storage stand-in from stubs/ where nube.baseUrl points, with one test account, and
 * runs the app as a user does: typing, tapping, and following the activities it starts.
 */
public final class StandIn {

	public static final String LINE = "0981123456";
	public static final String PASSWORD = "clave";

	/** AsyncTasks handed to the executor and not yet finished. */
	private static final AtomicInteger pending = new AtomicInteger();

	public static StorageServer start() throws IOException {
		return start(LINE, PASSWORD);
	}

	/** Starts the stand-in with the given account, and counts the AsyncTasks that settle waits for. */
	public static StorageServer start(String line, String password) throws IOException {
		// Every AsyncTask passes through here, so settle can tell when the app's background work
		// has ended.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Counted before it is handed off, so settle never sees zero between submission and
			// run.
			pending.incrementAndGet();
			// Tasks run one after another, in the order they were started.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					// In a finally block so a task that throws still lowers the count; otherwise
					// settle would wait out its full limit.
					pending.decrementAndGet();
				}
			});
		});
		// Takes the port from nube.baseUrl so the app and the server agree. The property must be
		// set, or URI.create gets null and throws.
		return StorageServer.start(URI.create(System.getProperty("nube.baseUrl")).getPort(), line, password);
	}

	/** Runs the main looper until no AsyncTask is left and the looper is idle. */
	public static void settle() throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 s. It then returns without failing.
		for (int i = 0; i < 1000; i++) {
			// Idles first so the callbacks a finished task posted, such as onPostExecute, run
			// before the count is checked.
			shadowOf(getMainLooper()).idle();
			if (pending.get() == 0 && shadowOf(getMainLooper()).isIdle()) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/** Types the line number and password on the login screen and taps the login button. */
	public static LoginActivity typeLogin(String line, String password) throws InterruptedException {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_user_te)).setText(line);
		((EditText) login.findViewById(R.id.login_password_te)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		settle();
		return login;
	}

	/** Builds the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", next);
		Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, next).setup().get();
		settle();
		return activity;
	}
}
