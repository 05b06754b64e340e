/*
 * Lets the user walk the external storage tree, tick files and send their absolute paths to
 * FileUploadActivity. Each directory is read off the UI thread by AsyncDirectoryReader, which
 * sorts and filters the entries and then, on the UI thread, swaps in the adapter contents, the
 * path list used by item clicks and the header text. The header holds the parent of the listed
 * directory, or "/" at the storage root, so tapping it or pressing back moves up one level. The
 * target resource id and line number come in through the intent extras and go out again with the
 * chosen paths.
 */
package py.com.personal.nube.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import py.com.personal.nube.R;
import py.com.personal.nube.util.FileArrayAdapter;
import py.com.personal.nube.util.FileWrapper;
import py.com.personal.nube.util.FileWrapperIsDirComparator;
import py.com.personal.nube.util.FileWrapperNameComparator;
import py.com.personal.nube.util.IntentHelper;

public class LocalFileBrowserActivity extends SherlockListActivity {
	protected FileArrayAdapter fileListAdapter;
	protected String currentDir;
	/**
	 * Absolute path of each visible row, index-aligned with the adapter; null until the first read
	 * succeeds.
	 */
	protected List<String> path = null;
	protected TextView myPath;
	/**
	 * Replaced in onCreate by the external storage directory; it marks the level at which the
	 * header shows "/".
	 */
	protected String root = "/sdcard";
	protected String TAG = "LocalFileBrowserActivity";
	protected String lineNumber;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setLongClickable(true);
		root = Environment.getExternalStorageDirectory().getAbsolutePath();

		boolean isSDPresent = android.os.Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);

		// Without mounted external storage the activity closes right after the toast and none of
		// the views below are set up.
		if (!isSDPresent) {
			Toast.makeText(
					getApplicationContext(),
					"Verifique que la memoria externa de datos esté desponible.",
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			setContentView(R.layout.local_filebrowser);
			// Landscape gets upload_filebrowser_v and portrait local_filebrowser; any other
			// orientation keeps the local_filebrowser set just above.
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				setContentView(R.layout.upload_filebrowser_v);
			} else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				setContentView(R.layout.local_filebrowser);
			}
			getSupportActionBar().hide();

			lineNumber = (String) getExtra("lineNumber");

			myPath = (TextView) findViewById(R.id.path);

			getDir(root);

			Button uploadButton = (Button) findViewById(R.id.upload_accept_button);
			uploadButton.setOnClickListener(getUploadAcceptListener());
			
			getListView().setOnItemClickListener(getOnItemClickListener());
			
			Button cancelButton = (Button) findViewById(R.id.upload_cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finishFromChild(getParent());
				}
			});
		
			this.myPath.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// At the root the header reads "/", which is not the storage path, so the root
					// is reloaded instead.
					if(myPath.getText().toString().equals("/"))
						getDir(root);
					else
						getDir(myPath.getText().toString());
				}
			});
			
			//setup fonts
			Typeface tf = Typeface.createFromAsset(getAssets(),
					"fonts/Platform-Regular.otf");
			this.myPath.setTypeface(tf);
			uploadButton.setTypeface(tf);
			cancelButton.setTypeface(tf);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.upload_filebrowser_v);
		} else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.local_filebrowser);
		}
		
	}
	private View.OnClickListener getUploadAcceptListener() {
		return new View.OnClickListener() {

			public void onClick(View v) {
				// Reaches the list by going up two view levels from the button to a LinearLayout,
				// so this depends on the button's place in both layouts.
				ListView lv = (ListView)((LinearLayout)v.getParent().getParent()).findViewById(android.R.id.list);
				FileArrayAdapter fwa = (FileArrayAdapter) lv.getAdapter();
				List<FileWrapper> fileList = fwa.getFileList();
				List<String> filePaths = new ArrayList<String>();
				// getExtra yields Long 0 when the intent has no extras, and a resource id of 0
				// adds no paths, so the empty-selection toast shows even if files were ticked.
				Long resourceId = (Long) getExtra("targetResourceId");
				for (FileWrapper<File> f : fileList) {
					if (f.isSelected()) {
						Log.w(TAG, "file uploaded "+f.getName());
						if (resourceId != 0) {
							filePaths.add(f.getAbsolutePath());
						}
					}
				}

				Intent uploadIntent = new Intent(getBaseContext(),
						FileUploadActivity.class);

				String[] filePathsArray = filePaths.toArray(new String[0]);

				if (filePaths.size() == 0) {
					Toast.makeText(getApplicationContext(),
							"Seleccion\u00e1 archivos para subirlos.",
							Toast.LENGTH_SHORT).show();
				} else {
					uploadIntent.putExtra("filePaths", filePathsArray);
					uploadIntent.putExtra("lineNumber", lineNumber);
					uploadIntent.putExtra("targetResourceId", resourceId);
					finish();
					startActivity(uploadIntent);
				}
			}
		};
	}

	private void getDir(String dirPath) {
		// The reader fills its own path list and swaps it in with the entries, so a click during
		// the read still looks up the listing shown.
		new AsyncDirectoryReader(this).execute(dirPath, root);
	}

	private AdapterView.OnItemClickListener getOnItemClickListener(){
		return new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// path is the list that came with the shown listing, so position maps to the same
				// entry as the row clicked.
				File file = new File(path.get(position));
				if (file.isDirectory()) {
					if (file.canRead()) {
						getDir(path.get(position));
					} else {
						showErrorDialog("No posee permisos para acceder a la carpeta: "
								+ file.getName());
					}
				}
				else{
					FileWrapper<File> fw = (FileWrapper<File>)l.getItemAtPosition(position);
					
					// The row's checkbox is found by using the wrapper as its view tag; toggling
					// happens only when the box is visible, and the box and the wrapper's selected
					// flag are flipped together.
					CheckBox cb = (CheckBox)v.findViewWithTag(fw);

					if (cb.getVisibility() == View.VISIBLE) {
						cb.setChecked(!cb.isChecked());
						fw.setSelected(!fw.isSelected());
					}
				}
				
			}};
	}
	
	@Override
	public void onBackPressed() {
		// The header text is the parent of the listed directory, so reading it moves up one level;
		// at "/" the activity closes.
		String path = myPath.getText().toString();
		if (path.equals("/")) {
			this.finish();
		} else
			getDir(path);
	}

	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher)
				.setTitle(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private class AsyncDirectoryReader extends
			AsyncTask<String, Integer, List<FileWrapper>> {
		private String myPathText;
		private Context context;
		private ProgressDialog pd;
		/**
		 * Filled in the background and handed to the activity's path field only on success, so a
		 * failed read leaves the old click mapping in place.
		 */
		private List<String> pathList = new ArrayList<String>();

		private Exception ex;

		public AsyncDirectoryReader(Context ctxt) {
			this.context = ctxt;

		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.show();
		}

		@Override
		protected List<FileWrapper> doInBackground(String... paths) {
			// Leemos el directorio local indicado.

			String dirPath = paths[0];
			String root = paths[1];

			List<FileWrapper> items = null;

			try {
				currentDir = dirPath;
				FileWrapper<File> f = new FileWrapper<File>(new File(dirPath));
				FileWrapper<File>[] files = f.listFiles();
				// Given a root R, listing R/Music sets the header to R, while listing R itself
				// sets "/".
				if (dirPath.equals(root)) {
					myPathText = "/";
				}
				else
					myPathText = f.getParent();
				// ahora tenemos el array de archivos en f.listFiles();
				// ordenamos por nombre de archivo, utilizando nuestro objeto
				// comparador
				Arrays.sort(files, new FileWrapperNameComparator());
				// ahora ordenamos primero por aquellos fileswrapper que son
				// directorios...
				Arrays.sort(files, new FileWrapperIsDirComparator());

				// Arrays.sort on objects is stable, so the second sort groups entries by the
				// directory comparator while keeping name order inside each group.
				items = new ArrayList<FileWrapper>();

				for (int i = 0; i < files.length; i++) {
					FileWrapper<File> file = files[i];
					// Names starting with a dot are left out of both lists, which keeps pathList
					// and items index-aligned.
					if (!file.getName().startsWith(".")) {
						pathList.add(file.getPath());
						items.add(file);
					}
				}
			} catch (Exception ex) {
				// Any failure, including one thrown while sorting, is kept and sent to
				// IntentHelper in onPostExecute, and the listing is then not shown.
				this.ex = ex;
				Log.e("AsyncDirectoryReader.doInBackground - Fallo al leer sdcard: ", String.valueOf(ex.getMessage()));
			}

			return items;
		}

		@Override
		protected void onPostExecute(List<FileWrapper> result) {
			super.onPostExecute(result);

			if (ex != null) {
				IntentHelper.sendException(ex, LocalFileBrowserActivity.this);
			} else {
				path = pathList;
				myPath.setText(myPathText);
				// The first successful read creates and sets the adapter; later reads clear it and
				// add the new entries, so the same adapter stays attached.
				if (fileListAdapter == null) {
					fileListAdapter = new FileArrayAdapter(context,
							R.layout.filebrowser_row, result, true);
					setListAdapter(fileListAdapter);
				}

				else {
					fileListAdapter.clear();
					fileListAdapter.addAll(result);
				}

				getListView().setSelection(0);
				
				fileListAdapter.notifyDataSetChanged();
			}
			// Dismissed on both the success and the failure path.
			pd.dismiss();
		}
	}

	/**
	 * Returns the named extra, or Long 0 when the intent carries no extras at all; a key absent
	 * from a present bundle gives null.
	 */
	private Object getExtra(String name) {
		Object value = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			value = extras.get(name);
		} else {
			value = Long.valueOf(0);
		}
		return value;
	}

}
