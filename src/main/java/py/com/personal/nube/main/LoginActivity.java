/*
 * Login screen that checks a phone line number and password, then authenticates against the web
 * service off the UI thread. loginAction validates the input and the network state, stores the
 * line number, builds a fresh NubeWsClient and starts one LoginAsyncTask at a time. The task shows
 * a progress dialog and calls authenticate in the background. Back on the UI thread it either
 * reports the error, stores the session token and account info and opens
 * RemoteFileBrowserActivity, or shows the server's message. The task works on the activity's
 * wsClient, appPrefs and passwordTextEdit fields.
 */
package py.com.personal.nube.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

import org.json.JSONException;

import py.com.personal.nube.R;
import py.com.personal.nube.util.IntentHelper;
import py.com.personal.nube.wsclient.NubeWsClient;
import py.com.personal.nube.wsclient.RESTException;
import py.com.personal.nube.wsclient.response.RespuestaBase;

public class LoginActivity extends SherlockActivity {

	private Button loginButton;
	private EditText userTextEdit;
	private EditText passwordTextEdit;
	private NubeWsClient wsClient;
	private AsyncTask<String, Void, RespuestaBase> task;
	private AppPreferences appPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();

		appPrefs = new AppPreferences(getApplicationContext());
		setContentView(R.layout.login);

		// Must run before the listeners below are attached: initFonts is what assigns loginButton
		// and passwordTextEdit, so without it those fields are still null.
		initFonts();

		loginButton.setOnClickListener(getLoginListener());
		// Any editor action on the password field, such as the keyboard's done key, submits the
		// form; returning false leaves the event unconsumed so default handling still runs.
		passwordTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				loginAction();
				return false;
			}

		});
	}

	private void initFonts() {
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Platform-Regular.otf");
		TextView loginUserTV = (TextView) findViewById(R.id.login_user_tv);
		TextView loginPasswordTV = (TextView) findViewById(R.id.login_password_tv);
		userTextEdit = (EditText) findViewById(R.id.login_user_te);
		passwordTextEdit = (EditText) findViewById(R.id.login_password_te);
		loginButton = (Button) findViewById(R.id.login_button);

		loginUserTV.setTypeface(tf);
		loginPasswordTV.setTypeface(tf);
		userTextEdit.setTypeface(tf);
		passwordTextEdit.setTypeface(tf);
		loginButton.setTypeface(tf);
	}

	private View.OnClickListener getLoginListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginAction();
			}
		};
		return listener;
	}

	/**
	 * Re-enables the login button when any message arrives; it is created along with the activity
	 * on the main thread, so its messages are handled there.
	 */
	final Handler handlerEnableButton = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loginButton.setEnabled(true);
		}
	};

	private void loginAction() {
		try {
			userTextEdit = (EditText) findViewById(R.id.login_user_te);
			passwordTextEdit = (EditText) findViewById(R.id.login_password_te);
			String lineNumber = userTextEdit.getText().toString();
			String password = passwordTextEdit.getText().toString();

			if (lineNumber == null || lineNumber.length() == 0 || password == null || password.length() == 0) {
				showToast("Datos incorrectos.");
			} else {
				// The line must be exactly ten characters starting with 09: 0912345678 passes,
				// while 912345678 (nine characters) or 0812345678 gets the format toast.
				if (lineNumber.startsWith("09") && lineNumber.length() == 10) {
					if (isNetworkAvailable()) {
						// Only one login runs at a time; a tap while the previous task is pending
						// or running does nothing.
						if (task == null || task.getStatus().equals(AsyncTask.Status.FINISHED)) {
							// The number is stored before authentication, so it is kept even when
							// the login fails.
							appPrefs.savePhoneNumber(lineNumber);
							// The client is rebuilt for each task so it carries the line number
							// just typed; the task reads this field until it ends.
							wsClient = new NubeWsClient(LoginActivity.this, lineNumber);
							task = new LoginAsyncTask().execute(password);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "El número de linea debe ser en el formato 09xxxxxxxx",
							Toast.LENGTH_LONG).show();
				}

			}
		} catch (Exception ex) {
			// Any failure while reading the form or starting the task lands here; the button is
			// re-enabled through the handler and a generic error is shown.
			handlerEnableButton.sendEmptyMessage(0);
			Log.e("LoginActivity", ex.getLocalizedMessage());
			showToast("A ocurrido un error.");
		}
	}

	private void showToast(String message) {
		Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	private boolean isNetworkAvailable() {
		boolean ret = false;
		try {
			String tag = "Login";

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// An active network that is neither connected nor connecting, or none at all, counts
			// as unavailable and triggers the data-pack toast; an exception is reported and also
			// yields false.
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				Log.d(tag, "Network available:true");
				ret = true;
			} else {
				Log.d(tag, "Network available:false");
				Toast.makeText(getApplicationContext(), "Verifique que el pack de datos esté activo", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			IntentHelper.sendException(e, LoginActivity.this);
		}
		return ret;
	}

	private class LoginAsyncTask extends AsyncTask<String, Void, RespuestaBase> {
		ProgressDialog pd;
		/**
		 * Set on the background thread when authenticate throws, then read in onPostExecute to
		 * choose the error path.
		 */
		Exception ex = null;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(LoginActivity.this);
			pd.setMessage("Autenticando... ");
			pd.show();
		}

		@Override
		protected RespuestaBase doInBackground(String... params) {
			String password = params[0];
			RespuestaBase response = null;

			// Any of these four exceptions leaves response null and is kept in ex instead of being
			// thrown.
			try {
				response = wsClient.authenticate(password);
			} catch (JsonMappingException e) {
				Log.e("LoginAsyncTask", e.getMessage());
				ex = e;
			} catch (IOException e) {
				Log.e("LoginAsyncTask", e.getMessage());
				ex = e;
			} catch (JSONException e) {
				Log.e("LoginAsyncTask", e.getMessage());
				ex = e;
			} catch (RESTException e) {
				Log.e("RESTException", e.getMessage());
				ex = e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(RespuestaBase result) {
			super.onPostExecute(result);
			if (ex != null) {
				// Network-level failures get a short toast; every other captured exception is
				// handed to IntentHelper.sendException.
				if (ex instanceof IOException) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_net_error),
							Toast.LENGTH_SHORT).show();
				} else {
					IntentHelper.sendException(ex, LoginActivity.this);
				}
			} else if (result.getCodigo() != -1) {
				passwordTextEdit.setText("");
				appPrefs.saveSessionToken(result.getMensaje());
				// A failure fetching account info is reported but does not stop navigation to the
				// file browser.
				try {
					appPrefs.saveInfo(wsClient.getAccountInfo());
				} catch (IOException e) {
					Log.e("LoginAsyncTask", e.getMessage());
					Toast.makeText(getApplicationContext(), "Error al tratar de obtener información.", Toast.LENGTH_SHORT)
							.show();
					IntentHelper.sendException(e, LoginActivity.this);
				} catch (RESTException e) {
					IntentHelper.sendException(e, LoginActivity.this);
				}
				Intent intent = new Intent(getApplicationContext(), RemoteFileBrowserActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), result.getMensaje(), Toast.LENGTH_SHORT).show();
			}
			// Dismissed last, after every branch, so the dialog closes whether login succeeded or
			// failed.
			pd.dismiss();
		}
	}
}
