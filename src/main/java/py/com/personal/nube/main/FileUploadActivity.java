/*
 * Uploads a list of local files to a remote resource and shows per-file progress in a list.
 * onCreate sets up the action bar and header font, then onPostCreate reads the file paths and
 * target resource id from the intent extras, wraps each path for the adapter and starts one
 * background task with that same list. The task sends the files one after another through
 * NubeWsClient, feeds upload progress back into the matching row, and reports the outcome with a
 * toast or IntentHelper. Back navigation stays blocked until the task has finished.
 */
package py.com.personal.nube.main;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

import py.com.personal.nube.R;
import py.com.personal.nube.util.FileUploadAdapter;
import py.com.personal.nube.util.FileWrapper;
import py.com.personal.nube.util.IntentHelper;
import py.com.personal.nube.wsclient.NubeWsClient;
import py.com.personal.nube.wsclient.RESTException;
import py.com.personal.nube.wsclient.RESTUtil;
import py.com.personal.nube.wsclient.response.RespuestaInfo;
import py.com.personal.nube.wsclient.response.RespuestaRecurso;

public class FileUploadActivity extends SherlockListActivity {
	private ActionBar actionBar;
	private HttpMultipartPostAsyncTask multipartPostAsyncTask;
	protected Long resourceId;
	protected String lineNumber;
	protected FileUploadAdapter adapter;
	private AppPreferences appPref;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appPref = new AppPreferences(getApplicationContext());

		setContentView(R.layout.fileupload_list);

		actionBar = getSupportActionBar();

		actionBar.setIcon(R.drawable.btnvolver);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		//setup fonts
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Platform-Regular.otf");
		TextView header = (TextView) findViewById(R.id.fileupload_header);
		header.setTypeface(tf);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		List<FileWrapper<File>> fileList = new ArrayList<FileWrapper<File>>();

		Bundle extras = getIntent().getExtras();

		// The line number comes from the stored account info, not from the lineNumber extra the
		// file browser sends.
		RespuestaInfo info = appPref.getInfo();
		lineNumber = info.getNumeroMovil();

		resourceId = (Long) extras.get("targetResourceId");
		String[] filePaths = (String[]) extras.get("filePaths");
		for (String path : filePaths) {
			fileList.add(new FileWrapper<File>(new File(path)));
		}

		adapter = new FileUploadAdapter(this, R.layout.fileupload_row, fileList);
		setListAdapter(adapter);
		multipartPostAsyncTask = new HttpMultipartPostAsyncTask();
		// The task walks fileList in the same order the adapter was given, so the task's position
		// counter names the adapter row to update.
		multipartPostAsyncTask.execute(fileList);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// app icon in action bar clicked; go back
		onBackPressed();
		// Any menu item, not only the home icon, goes through onBackPressed and so is refused
		// while uploading.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Leaving is refused with a toast while the task is pending or running; only a FINISHED
		// task lets the activity close.
		if (multipartPostAsyncTask.getStatus() == AsyncTask.Status.FINISHED)
			super.onBackPressed();
		else {
			Toast.makeText(this.getApplicationContext(),
					"Subiendo archivo(s)...", Toast.LENGTH_SHORT).show();
		}
	}

	private class HttpMultipartPostAsyncTask extends
			AsyncTask<List<FileWrapper<File>>, Integer, Void> {
		/**
		 * Holds only the most recent failure: a failed file does not stop the loop, later files
		 * are still sent, and an earlier error is overwritten by a later one.
		 */
		private Exception ex;

		NubeWsClient wsClient = null;

		RespuestaRecurso result;

		/**
		 * Size of the file being sent now, read by the progress listener; it is reset for each
		 * file before that file's listener is built.
		 */
		long totalSize;

		/**
		 * Starts at -1 and is bumped before each file is taken, so the first file is 0.
		 */
		int position = -1;

		public HttpMultipartPostAsyncTask() {
			try {
				wsClient = new NubeWsClient(appPref.getInfo(),
						appPref.getSessionToken());
			} catch (IOException ex) {
				Log.e("HttpMultipartPost", ex.getMessage());
				IntentHelper.sendException(ex, FileUploadActivity.this);
			}
		}

		@Override
		protected Void doInBackground(List<FileWrapper<File>>... filesParam) {
			List<FileWrapper<File>> files = filesParam[0];
			Iterator<FileWrapper<File>> it = files.iterator();
			FileWrapper<File> f;
			while (it.hasNext()) {
				position++;
				f = it.next();
				totalSize = f.length();

				// Construimos el listener callback que actualiza el progreso
				RESTUtil.ProgressListener listener = getNewProgressListener();

				try {
					result = wsClient.uploadFile(f.getWrapped(), resourceId,
							listener);

				} catch (ClientProtocolException e) {
					Log.e("HttpMultipartPost - ClientProtocolException", e.getMessage());
					ex = e;
				} catch (IOException e) {
					Log.e("HttpMultipartPost - IOException", e.getMessage());
					ex = e;
				} catch (RESTException e) {
					Log.e("HttpMultipartPost - RESTException", e.getMessage());
					ex = e;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Each update carries the position of the file it belongs to.
			adapter.getItem(progress[1]).setProgress(progress[0]);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (ex != null) {
				// ClientProtocolException is a subclass of IOException, so both end here as a
				// network error toast; a RESTException goes to IntentHelper instead.
				if (ex instanceof IOException) {
					Toast.makeText(FileUploadActivity.this.getApplicationContext(), getResources().getString(R.string.msg_net_error), Toast.LENGTH_SHORT).show();
				}
				else {
					IntentHelper.sendException(ex, FileUploadActivity.this);
				}
			}
			else {
				Toast.makeText(FileUploadActivity.this, "Archivo(s) subido(s) correctamente.", Toast.LENGTH_SHORT)
						.show();
			}

		}

		private RESTUtil.ProgressListener getNewProgressListener() {
			// Copies the position now, since the field moves on when the next file starts. Percent
			// is num over totalSize times 100, truncated to int: 512 of 2048 bytes gives 25.
			final int item = position;
			return new RESTUtil.ProgressListener() {
				@Override
				public void transferred(long num) {
					publishProgress((int) (((float) num / (float) totalSize) * 100), item);
				}

			};
		}

	}
}
