/*
 * Browses a remote cloud folder tree through NubeWsClient. It lists folders, downloads files into
 * a local cache folder on external storage, and runs create, rename, copy, move, delete, share,
 * upload and sign-out actions. Every navigation path (list click, back button, back key, home and
 * menu fallback, onResume, refresh after an action) goes through getDir, which starts an
 * AsyncDirectoryReader; that task fills pathHashMap and items, sets currentRoot and refreshes the
 * adapter on the UI thread. Menu actions read contextMenuSelectedFile, which must be set by a
 * long-press first; copy and move also read targetSelectedResource, set by the destination
 * spinner.
 */
package py.com.personal.nube.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

import py.com.personal.nube.R;
import py.com.personal.nube.util.FileArrayAdapter;
import py.com.personal.nube.util.FileWrapper;
import py.com.personal.nube.util.IntentHelper;
import py.com.personal.nube.util.SpinnerDirAdapter;
import py.com.personal.nube.wsclient.NubeWsClient;
import py.com.personal.nube.wsclient.RESTException;
import py.com.personal.nube.wsclient.RESTUtil;
import py.com.personal.nube.wsclient.response.RespuestaBase;
import py.com.personal.nube.wsclient.response.RespuestaInfo;
import py.com.personal.nube.wsclient.response.RespuestaRecurso;

public class RemoteFileBrowserActivity extends SherlockListActivity {
	/**
	 * Copy, move, create, rename and delete each have a case in AsyncRemoteActionExecutioner's
	 * switches, which pick both the progress message and the web-service call.
	 */
	enum Action {copy, move, create, rename, delete, download, share}
	/**
	 * Account data from preferences; its getIdRecurso is the id of the account's top folder, which
	 * onPostExecute and onBackPressed compare against to detect the root.
	 */
	private RespuestaInfo info;
	/**
	 * Set by the copy/move accept handler just before the task starts; the copy case reads it from
	 * the background thread.
	 */
	private RespuestaRecurso selectedResource;
	/**
	 * Destination folder chosen in the copy/move spinner; it is null when nothing is selected, and
	 * then the accept button does nothing.
	 */
	private RespuestaRecurso targetSelectedResource;
	/**
	 * Folder currently displayed, assigned only in AsyncDirectoryReader.onPostExecute; it is the
	 * parent for new folders, the upload target, the back-navigation origin and what onResume
	 * reloads.
	 */
	private RespuestaRecurso currentRoot;
	/**
	 * Synthetic "/" entry carrying the top folder id, shown as currentRoot when the top folder is
	 * listed.
	 */
	private RespuestaRecurso root;
	/**
	 * Phone number from preferences, forwarded to the upload activity.
	 */
	private String lineNumber=null;
	private String tempDir=null;

	/**
	 * Id-to-resource cache filled from every listing, so that after a folder id is opened its name
	 * and parent id can be looked up again.
	 */
	private HashMap<Long, RespuestaRecurso> pathHashMap=null;
	/**
	 * Listing currently shown; onListItemClick indexes into it by list position.
	 */
	private List<FileWrapper> items;
	/**
	 * Entry that was long-pressed; rename, delete, share, copy and move all act on it.
	 */
	private FileWrapper contextMenuSelectedFile;
	private AppPreferences appPref;
	private FileArrayAdapter fileListAdapter;
	/**
	 * Kept so the download progress dialog's cancel handlers can reach the running task.
	 */
	private AsyncTask<RespuestaRecurso, Long, File> downloadTask;
	private TextView backTV;
	private LinearLayout header;
	/**
	 * Created on first use and reused afterwards; its buttons and spinner are rebound on each
	 * copyOrMoveFile call.
	 */
	private Dialog copyMoveFilePopupWindow;
	private Intent uploadIntent;
	private ActionBar actionBar;
	private String TAG="RemoteFileBrowserActivity";
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Both the downloads and the clear-cache routine depend on this path ending with "/".
		// fullPath is built by plain concatenation, and the root test in clearTempDir compares
		// against it.
		tempDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/nubePersonal/";
		// mkdir creates only the last path segment; a failure is only reported, and the activity
		// still starts.
		File tmp=new File(tempDir);
		if (!tmp.exists()){
			if(!tmp.mkdir()){
				showToastMessage("No se pudo crear el directorio temporal.");
			}
		}
		
		appPref=new AppPreferences(getApplicationContext());
		setContentView(R.layout.remote_filebrowser);
		
		// Without this, long-pressing a row would not call onCreateContextMenu, and
		// contextMenuSelectedFile would stay unset.
		registerForContextMenu(getListView());
		pathHashMap=new HashMap<Long, RespuestaRecurso>();
		lineNumber=appPref.getPhoneNumber();
		backTV=(TextView)findViewById(R.id.remote_filebrowser_back_tv);
		header=(LinearLayout) findViewById(R.id.remote_filebrowser_header);
		
		//Toolbar
		actionBar=getSupportActionBar();
		actionBar.setIcon(R.drawable.cloud_logo);
		actionBar.setTitle("");
		//About application Icon. Sherlock:
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		ImageButton backButton =(ImageButton)findViewById(R.id.remote_filebrowser_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A parent id of 0 is treated as "no parent", so the button does nothing at the
				// top.
				if(currentRoot!=null && currentRoot.getIdRecursoPadre()!=0){
					getDir(currentRoot.getIdRecursoPadre());
				}
			}
		});
		
		info= appPref.getInfo();
		// The top folder is not looked up in pathHashMap; onPostExecute substitutes this object
		// when the listed id equals info's id.
		root=new RespuestaRecurso();
		root.setIdRecurso(info.getIdRecurso());
		root.setNombreRecurso("/");
		getDir(info.getIdRecurso());
		initFonts((LinearLayout)findViewById(R.id.remote_filebrowser));
		
	}
	/**
	 * Only direct children whose exact class is TextView or EditText get the font; because
	 * getClass is compared with ==, subclasses such as Button and any nested views keep their
	 * font.
	 */
	private void initFonts(LinearLayout layout){
		Typeface tf=Typeface.createFromAsset(getAssets(), "fonts/Platform-Regular.otf");
		for(int i=0; i<layout.getChildCount(); i++){
			View v=layout.getChildAt(i);
			Class c= v.getClass();
			if(c==TextView.class || c==EditText.class){
				((TextView)v).setTypeface(tf);
			}
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reloads the shown folder, for example after returning from the upload activity. On the
		// first resume the initial listing is still running, so currentRoot is null and nothing is
		// reloaded twice.
		if(currentRoot!=null){
			getDir(currentRoot.getIdRecurso());
		}

	}

	/**
	 * Each call starts a fresh task; the most recently finished one decides what is shown.
	 */
	private void getDir(Long resourceId) {
		new AsyncDirectoryReader(RemoteFileBrowserActivity.this).execute(resourceId);
	}

	/**
	 * Loads one folder's children off the UI thread behind a progress dialog and applies the
	 * result to the activity's shared state.
	 */
	private class AsyncDirectoryReader extends AsyncTask<Long, Integer, List<FileWrapper>>{
		private ProgressDialog pd;
		private Exception ex;
		private Long resourceId;
		private Context context;
		
		public AsyncDirectoryReader(Context ctxt){
			this.context=ctxt;
		}

        @Override
		protected void onPreExecute(){
        	pd=new ProgressDialog(context);
        	pd.setMessage("Cargando... ");
        	pd.show();
        }
       
      
        /**
         * Failures are stored in ex rather than thrown, and whatever was gathered so far (usually
         * an empty list) is still returned, so onPostExecute runs in every case.
         */
        @Override
		protected List<FileWrapper> doInBackground(Long... resourceIds) {
        	this.resourceId=resourceIds[0];
			List<FileWrapper> listing = new ArrayList<FileWrapper>();
			try {		
				NubeWsClient wsClient= new NubeWsClient(appPref.getInfo(), appPref.getSessionToken());
				List<RespuestaRecurso> files= wsClient.listDirectory(resourceId, false);
				for(int i=0; i< files.size(); i++){
					RespuestaRecurso recurso=files.get(i);
					FileWrapper<RespuestaRecurso> file=new FileWrapper<RespuestaRecurso>(recurso);
					// Recording each child here is what lets a later getDir on that child resolve
					// its name and parent in onPostExecute.
					pathHashMap.put(recurso.getIdRecurso(), recurso);
					listing.add(file);
				}
				
			} catch (JsonParseException e) {
				this.ex=e;
				Log.e("JSON parser", e.getMessage());
			} catch (JsonMappingException e) {
				this.ex=e;
				Log.e("JSON mapping", e.getMessage());
			} catch (IOException e) {
				this.ex=e;
				Log.e("IO exception", e.getMessage());
			} catch (RESTException e) {
				this.ex=e;
				Log.e("IO exception", e.getMessage());
			}
			
			return listing;
        }
        
        @Override
		protected void onPostExecute(List<FileWrapper> result){
        	super.onPostExecute(result);
			// The listing replaces the shared items field that onListItemClick indexes into only
			// here, on the UI thread, so positions always refer to the listing shown.
			items = result;
			// A failed listing is reported; the folder is then shown empty.
			if (this.ex!=null){
				if(ex instanceof IOException){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_net_error), Toast.LENGTH_SHORT).show();
				}else{
					IntentHelper.sendException(this.ex, RemoteFileBrowserActivity.this);
				}
			}
			// An id of -1 stands for the top folder; any other id that is not info's top id is
			// treated as a subfolder and gets the "../" header.
			if( resourceId.equals(-1L)){		
				currentRoot=pathHashMap.get(info.getIdRecurso());
            }else if (!resourceId.equals(info.getIdRecurso())){
            	currentRoot=pathHashMap.get(resourceId);
            	// For example, opening a folder named Fotos shows "../Fotos" above the list.
            	backTV.setText("../"+ currentRoot.getNombreRecurso());
            	header.setVisibility(View.VISIBLE);
            	getListView().setHeaderDividersEnabled(true);
            }else{
            	header.setVisibility(View.GONE);
            	currentRoot=root;
            	pathHashMap.put(resourceId, currentRoot);
            }
			
			// The adapter is created on the first listing and then refilled with clear and addAll,
			// so the list view keeps one adapter for the activity's lifetime.
			if (fileListAdapter==null){
				fileListAdapter=new FileArrayAdapter(context, R.layout.filebrowser_row, items, false);
				fileListAdapter.setCheckable(false);
				setListAdapter(fileListAdapter);
			}else{
				fileListAdapter.clear();
				fileListAdapter.addAll(items);
			}
			
			// A new folder is shown scrolled to its first entry.
			getListView().setSelection(0);
			fileListAdapter.notifyDataSetChanged();
			pd.dismiss();
        }

	}
	
    /**
     * Folders open by id. A file is reopened from the local cache when a copy exists whose length
     * equals the server's byte count; otherwise it is downloaded. With a cached 1000-byte copy and
     * a server size of 1000 it opens without network access, while a server size of 1200 triggers
     * a new download. java.io.File collapses the doubled "/" here, so this is the same path the
     * download writes to.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        FileWrapper filewrapper = items.get(position);
        RespuestaRecurso resource = (RespuestaRecurso) filewrapper.getWrapped();
        if(filewrapper.isDirectory()){
        	getDir(resource.getIdRecurso());
        }else{ 
        	File f=new File(tempDir+"/"+filewrapper.getName());
        	if(f.exists() && f.length()==resource.getBytes().longValue()){
        		IntentHelper.openFile(f, this);
    		}else{
    			downloadTask=new FileDownloadAsyncTask();
    			downloadTask.execute(resource);
    		}
        }
    }

	@Override
	public void onBackPressed() {
		// Inside a subfolder, back goes to the parent; at the top, the default behaviour closes
		// the activity.
		if (currentRoot != null
				&& currentRoot.getIdRecurso() != info.getIdRecurso()) {
			getDir(currentRoot.getIdRecursoPadre());
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * Streams one file into tempDir under its server name, with a cancellable horizontal progress
	 * bar, then opens it.
	 */
	private class FileDownloadAsyncTask extends AsyncTask<RespuestaRecurso,Long, File>{
    	ProgressDialog pd;
    	Exception ex;
    	String fullPath;
    	Long totalSize;
    	@Override
		protected void onPreExecute(){
    		pd=new ProgressDialog(RemoteFileBrowserActivity.this);
    		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		pd.setCancelable(true);
    		pd.setMessage("Descargando...");
    		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTask();
				}
			});
    		pd.setButton("Cancelar", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelTask();
				}
			});
    		pd.show();
    	}
    

	/**
	 * cancel(true) interrupts the worker; the copy loop notices isCancelled and the partial file
	 * is removed.
	 */
	private void cancelTask() {
		downloadTask.cancel(true);
		pd.dismiss();
		Toast.makeText(getApplicationContext(), "Descarga cancelada.", Toast.LENGTH_SHORT).show();		
	}
    @Override
    	protected File doInBackground(RespuestaRecurso... params) {
    		
    		RespuestaRecurso resource= params[0];
    		// The expected size from the listing is the denominator for the progress percentage.
    		totalSize=resource.getBytes().longValue();
			File file=null;
    		// The server-supplied name is appended directly to the cache path, which is why the
    		// canonical-path check below is needed.
    		fullPath= tempDir+resource.getNombreRecurso();
    		try {
    			File baseDir=new File(tempDir).getCanonicalFile();
    			File target=new File(fullPath).getCanonicalFile();
    			// Both paths are resolved first, so a name such as "../x" maps to a path outside
    			// the cache folder and is rejected with an IOException; that error then shows the
    			// network-error toast.
    			if(!target.getPath().startsWith(baseDir.getPath()+File.separator)){
    				throw new IOException("Nombre de archivo no válido: "+resource.getNombreRecurso());
    			}
    			
    			DefaultHttpClient httpclient=new DefaultHttpClient();
    			// The account id and session token travel as path segments of the download URL.
    			String url=NubeWsClient.getBaseUrl()+"/archivo/descargar/"+resource.getIdRecurso()+"/"+appPref.getInfo().getIdCuenta()+"/"+appPref.getSessionToken();
    			HttpGet get=new HttpGet(url);
    			HttpResponse response= httpclient.execute(get);
    			// An error status, such as an expired session, is not saved as the file.
    			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
    				throw new RESTException("Http Error " + response.getStatusLine().getStatusCode() + " - " + response.getStatusLine().getReasonPhrase());
    			}
    			HttpEntity entity= response.getEntity();
    			if (entity != null) {
    			    InputStream in = entity.getContent();
    			    if( in !=null){
    			    	file = new File(fullPath);
    				    OutputStream out = new FileOutputStream(file);

    			        // Bytes are copied in 1 KB blocks, and the running total is published
    			        // after each block.
    			        byte[] buffer = new byte[ 1024 ];
    			        int len = 0;
    			        int transferred=0;
    			        while ( (len = in.read(buffer)) != -1 )  {
    			            out.write(buffer, 0, len);           
    			            if (isCancelled()){ break;} // You must check this manually
    			            publishProgress((long) (transferred += len));
    			        }
    			       
    			        out.flush();
    			        out.close();
    			        in.close(); 
						// When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
						// the deleted file is never opened.
						if (isCancelled()) { // Clean up
							File f = new File(fullPath);
							if (f.exists()) {
								f.delete();
							}
						}
    			    }
    			}
    			
			} catch (JsonParseException e) {
				Log.e("FileDownloadAsyncTask.doInBackground",e.getMessage());
				this.ex=e;
			} catch (JsonMappingException e) {
				this.ex=e;
				Log.e("FileDownloadAsyncTask.doInBackground",e.getMessage());
			} catch (IOException e) {
				this.ex=e;
				Log.e("FileDownloadAsyncTask.doInBackground",e.getMessage());
			} catch (RESTException e) {
				this.ex=e;
				Log.e("FileDownloadAsyncTask.doInBackground",e.getMessage());
			}
    		
    	
    		return file;
    	}
    	 @Override
		protected void onProgressUpdate(Long... progress) {
    		 // With 512000 of 1024000 bytes received this gives 50.0, shown as 50 on the dialog's
    		 // default 0–100 scale.
    		 Double val = ((double)progress[0] / totalSize) * 100;
             pd.setProgress(val.intValue());
    	     
    	 }
    	
    	@Override
    	protected void onPostExecute(File result){
    		super.onPostExecute(result);
    		if (this.ex!=null){
        		if(ex instanceof IOException){
    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_net_error), Toast.LENGTH_SHORT).show();
    			}else{
    				IntentHelper.sendException(this.ex, RemoteFileBrowserActivity.this);
    			}
        		
        	}else{
				IntentHelper.openFile(result, RemoteFileBrowserActivity.this);
        	}
    		pd.dismiss();
    	}
    }

	
	private void showToastMessage(String msg){
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
    /**
     * Records the pressed row for the later menu action; the share item is made visible only for
     * resources flagged public.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        android.view.MenuInflater inflater;
        if(v.getId()==android.R.id.list){
        	this.contextMenuSelectedFile =(FileWrapper) getListView().getAdapter().getItem(info.position);
        }

		inflater = super.getMenuInflater();
		inflater.inflate(R.menu.explorer_contextual_menu, menu);
		// This reads the field even when the view was not the list, in which case the previous
		// selection is reused.
		if(((RespuestaRecurso)contextMenuSelectedFile.getWrapped()).isEspublic()){
			menu.findItem(R.id.share_link).setVisible(true);
		}
	}
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.explorer_actionbar_menu, menu); 
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		callMenuItem(item.getItemId());
       return true;
      }
	
	 @Override
	 public boolean onContextItemSelected(android.view.MenuItem item) {
		 callMenuItem(item.getItemId());
	     return true;
	 }
	 
	/**
	 * Shared by action-bar and context-menu selections; the home icon and any unmatched id return
	 * to the top folder listing.
	 */
	private void callMenuItem(int itemId) {
		if(itemId==R.id.add_folder){
			renameOrCreatePopUp(Action.create);
		}else if(itemId==R.id.rename_file){
			renameOrCreatePopUp(Action.rename);
		}else if(itemId==R.id.upload_file){
			uploadSelectedFilesPopup();
		}else if(itemId==R.id.copy_file){
			copyOrMoveFile(Action.copy);
		}else if(itemId==R.id.move_file){
			copyOrMoveFile(Action.move);
		}else if(itemId==R.id.delete_file){
			//Delete selected resource.
			new AsyncRemoteActionExecutioner(Action.delete).execute(((RespuestaRecurso)contextMenuSelectedFile.getWrapped()).getIdRecurso());
		}else if(itemId==R.id.share_link){
			RespuestaRecurso r=(RespuestaRecurso) contextMenuSelectedFile.getWrapped();
			// The public link is built from the resource id plus the URL-encoded name.
			String url =NubeWsClient.getBaseUrl()+"/archivo/public/"+r.getIdRecurso() +"/"+ RESTUtil.encode(r.getNombreRecurso());
			shareLink(url, r.getNombreRecurso());
		}else if(itemId==R.id.account_info){
			showAccountInfo();
		}else if(itemId==R.id.close_session){
			new SignOutAsyncTask().execute();
		}else if(itemId== android.R.id.home){
			getDir(root.getIdRecurso());
		}else{
			getDir(root.getIdRecurso());
		}
	}
	
	/**
	 * Shows account name, quota usage and local cache size, and offers a button that clears the
	 * cache.
	 */
	private void showAccountInfo() {
		final Dialog accountInfoDialog=new Dialog(this);
		final LinearLayout infoLayout= (LinearLayout) accountInfoDialog.getLayoutInflater().inflate(R.layout.account_info, null);
		accountInfoDialog.setContentView(infoLayout);
		accountInfoDialog.setTitle("Información");
		Button acceptButton=(Button)accountInfoDialog.findViewById(R.id.account_info_accept);
		Button clearCacheButton= (Button)accountInfoDialog.findViewById(R.id.clear_cache);

		TextView userTV=(TextView)accountInfoDialog.findViewById(R.id.user_name_tv);
		TextView accountUsageTV=(TextView)accountInfoDialog.findViewById(R.id.account_ussage);
		TextView cacheSizeTV=(TextView)accountInfoDialog.findViewById(R.id.cache_size);
		Long cacheSize= calculateCacheSize(new File(tempDir), 0L);
		
		// With 512 MB used of a 2 GB plan this is 25.0; "%f" gives "25.000000", and the cut keeps
		// two decimals, giving "25.00". Locale.US ensures the separator searched for is a '.'.
		Double percentage=Double.valueOf(appPref.getInfo().getTamNormal())*100/Double.valueOf(appPref.getInfo().getTamPlan());
		String percentageStr=String.format(java.util.Locale.US, "%f", percentage);
		int endIndex=Math.min(percentageStr.indexOf(".")+3, percentageStr.length());
		percentageStr=percentageStr.substring(0, endIndex);
		
		
		accountUsageTV.setText("Utilizaste "+ fileSizeDisplay(appPref.getInfo().getTamNormal())+" ("+ percentageStr+"%)  de "+ fileSizeDisplay(appPref.getInfo().getTamPlan()));
		cacheSizeTV.setText("Estás utiilizando "+ fileSizeDisplay(cacheSize)+" de memoria local.");
		userTV.setText(appPref.getInfo().getNombreCompleto());

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountInfoDialog.dismiss();		
			}
		});
		clearCacheButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ClearCacheAsyncTask().execute();
			}
		});
		initFonts(infoLayout);
		accountInfoDialog.show();
	}
	
	/**
	 * Recursively adds the lengths of all regular files under the folder; the second argument is
	 * not used in the sum.
	 */
	private long calculateCacheSize(File folder, Long totalSize) {
		long foldersize = 0;
		   File[] filelist = folder.listFiles();
		   for (int i = 0; i < filelist.length; i++) {
		    if (filelist[i].isDirectory()) {
		     foldersize += calculateCacheSize(filelist[i], foldersize);
		    } else {
		     foldersize += filelist[i].length();
		    }
		   }
		return foldersize;
	}

	/**
	 * Chooses the largest unit whose integer part is at least 1 and rounds to one decimal with
	 * Math.rint. For example, 1536 gives "1.5 KB" and 500 gives "500.0 bytes". Because rint rounds
	 * ties to even, 2.25 MB becomes 22.5, then 22, then "2.2 MB".
	 */
	private String fileSizeDisplay(double length) {
		double bytes 	 = length;
		double kiloBytes = (length / 1024);
		double megaBytes = (kiloBytes / 1024);
		double gigaBytes = (megaBytes / 1024);
		String respuesta;
		if ((int)gigaBytes > 0){
			gigaBytes=Math.rint(gigaBytes*10)/10;
			respuesta=gigaBytes+" GB";
		}else if((int)megaBytes>0){
			megaBytes=Math.rint(megaBytes*10)/10;
			respuesta=megaBytes+" MB";
		}else if ((int)kiloBytes >0){
			kiloBytes=Math.rint(kiloBytes*10)/10;
			respuesta=kiloBytes+" KB";
		}else{
			bytes=Math.rint(bytes*10)/10;
			respuesta=bytes+" bytes";
		}
		return respuesta;
		
	}
	/**
	 * Sends the link as plain text through the system chooser, with the file name as subject.
	 */
	private void shareLink(String url , String subject) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		share.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(share, "Compartir Archivo")); 	
	}

	/**
	 * Opens the local browser with the shown folder's id as the upload target; onResume reloads
	 * the folder when the user comes back.
	 */
	private void uploadSelectedFilesPopup() {
		uploadIntent= new Intent(getApplicationContext(), LocalFileBrowserActivity.class);
		uploadIntent.putExtra("targetResourceId", currentRoot.getIdRecurso());
		uploadIntent.putExtra("lineNumber",lineNumber);
		startActivity(uploadIntent);
	}

	/**
	 * Waits for the full folder list, fills the destination spinner with it, and on accept runs
	 * the copy or move and waits for the server reply. A nonzero codigo keeps the dialog open and
	 * shows the server message; codigo 0 closes it.
	 */
	private void copyOrMoveFile(final Action action) {
		List<RespuestaRecurso> resources=listAllDirectories();
		if(copyMoveFilePopupWindow==null){
			copyMoveFilePopupWindow=new Dialog(this);
			copyMoveFilePopupWindow.setContentView(R.layout.copymove_popup);
			copyMoveFilePopupWindow.setTitle("Seleccione destino.");
		}
		final Spinner dirSpinner = (Spinner) copyMoveFilePopupWindow.findViewById(R.id.dirs_spinner);
		Button cancelButton= (Button) copyMoveFilePopupWindow.findViewById(R.id.cancel_move_button);
		Button acceptButton = (Button) copyMoveFilePopupWindow.findViewById(R.id.accept_move_button);
		copyMoveFilePopupWindow.show();
		SpinnerDirAdapter adapter = new SpinnerDirAdapter(resources, this);
		dirSpinner.setAdapter(adapter);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (targetSelectedResource != null) {
					try {
						selectedResource = (RespuestaRecurso) contextMenuSelectedFile.getWrapped();
						AsyncTask<Long, Integer, RespuestaBase> result=null;
						switch (action) {
						case copy:
							result = new AsyncRemoteActionExecutioner(
									Action.copy).execute(selectedResource
									.getIdRecurso());
							break;
						case move:
							result = new AsyncRemoteActionExecutioner(
									Action.move).execute(selectedResource
									.getIdRecurso());
							break;
						default:
							break;
						}	
						// get waits until the task has finished; a null reply (after a failed
						// call) raises an exception here, which the catch below reports.
						RespuestaBase r=result.get();
						if (r.getCodigo() != 0) {
							showToastMessage(r.getMensaje());
						} else {
							selectedResource = null;
							copyMoveFilePopupWindow.dismiss();
						}
					} catch (Exception e) {
						IntentHelper.sendException(e, RemoteFileBrowserActivity.this);
						showToastMessage("Ha sucedido un error.");
						Log.e(TAG,String.valueOf(e.getMessage()));
					}
				}
			}

		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyMoveFilePopupWindow.dismiss();
			}
		});
		// Selecting an item stores it in targetSelectedResource, which both the accept handler and
		// the background copy/move read.
		dirSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());

	}
	
    public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    	@Override
    	public void onItemSelected(AdapterView<?> parent, View v, int position,
    			long id) {
			targetSelectedResource=(RespuestaRecurso) parent.getItemAtPosition(position);    		
    	}

    	@Override
    	public void onNothingSelected(AdapterView<?> arg0) {
    		targetSelectedResource=null;
    	}

    }

	/**
	 * Builds a one-field name dialog. For a file rename, the prefilled text drops everything from
	 * the last dot, so "informe.pdf" becomes "informe". An empty entry is ignored.
	 */
	private void renameOrCreatePopUp(final Action action){
			String name;
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    final EditText input= new EditText(this);
	    	if(action.equals(Action.rename)){
	    		name= contextMenuSelectedFile.getName();
	    		if (contextMenuSelectedFile.isDirectory()){
	    			alert.setTitle("Renombrar Carpeta");  
	    			input.setText(name);
	    		}else{ 	
	    			if(name.contains(".")){
	    				name=name.substring(0, name.lastIndexOf("."));    			
	    			}
	    			input.setText(name);
	    			alert.setTitle("Renombrar archivo.");       			
	    		}
	    		alert.setMessage("Introduzca el nuevo nombre."); 
	    	}else if(action.equals(Action.create)){
	    		alert.setTitle("Crear carpeta"); 
	    		alert.setMessage("Introduzca el nombre de la carpeta.");   	
	    	}
	    	alert.setView(input);
	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    	  String newResourceName = input.getText().toString();
		    	  RespuestaRecurso resource;
		    	  if(newResourceName!=null && newResourceName.length()>0){
			    	  switch(action){
				    	  case create:
				    		  // A new folder is always created under the folder currently
				    		  // displayed.
				    		  new AsyncRemoteActionExecutioner(Action.create, newResourceName).execute(currentRoot.getIdRecurso());		  
				    	  break;
				    	  case rename:
				    		  resource=(RespuestaRecurso)contextMenuSelectedFile.getWrapped();
				    		  new AsyncRemoteActionExecutioner(Action.rename, newResourceName).execute(resource.getIdRecurso());	
				    	  break;
			    	 
			    	  }
		    	  }
		    	}
		    });

		    alert.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
		    	  public void onClick(DialogInterface dialog, int whichButton) {
		    	    // dismiss popup.
		    	  }
		    	});
		    alert.show();	
	}
	
/**
 * Runs one create, rename, copy, move or delete call. The execute argument is the resource acted
 * on, or the parent folder in the case of create.
 */
private class AsyncRemoteActionExecutioner extends AsyncTask<Long, Integer, RespuestaBase>{
        
		private ProgressDialog pd;
		private Exception ex;
		private String toastMessage;
		private Action action;
		private String resourceName;
		Long resourceId;
        
		public AsyncRemoteActionExecutioner(Action action){
        	this.action=action;
        }
        public AsyncRemoteActionExecutioner(Action action, String resourceName){
        	this.action=action;
        	this.resourceName=resourceName;
        }
    
        @Override
		protected void onPreExecute(){
        	pd=new ProgressDialog(RemoteFileBrowserActivity.this);
        	String msg="";
        	switch (action){
	        	case copy: msg="Copiando...";
	        		break;
	        	case move: msg="Moviendo...";
	        		break;
	        	case create: msg="Creando carpeta...";
	        		break;
	        	case rename: msg="Actualizando...";
				break;
	        	case delete: msg="Eliminando...";
				break;
	        	default:
				break;
        	}
        	pd.setMessage(msg);  
        	pd.show();
        }
        
      
        @Override
		protected RespuestaBase doInBackground(Long... resourceIds) {
			RespuestaBase r = null;
			this.resourceId=resourceIds[0];
			NubeWsClient wsClient;

			try {
				wsClient = new NubeWsClient(appPref.getInfo(), appPref.getSessionToken());
				switch (action){
				
				case copy: 
					// Copy takes its source and destination from activity fields set by the accept
					// handler before execute, not from the task argument.
					r= wsClient.copyResource(selectedResource.getIdRecurso(), targetSelectedResource.getIdRecurso());
					break;
				case move: 
					r=wsClient.moveResource(this.resourceId, targetSelectedResource.getIdRecurso());
					break;
				case create: 
					r=wsClient.createFolder(this.resourceId, this.resourceName);
					break;
				case rename: 
					r=wsClient.renameResource(this.resourceId, this.resourceName);
					break;
				case delete: 
					r=wsClient.deleteResource(this.resourceId);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				this.ex=e;
				Log.e(TAG,e.getMessage());
			}
			return r;
        }
        
		
        
		@Override
		protected void onPostExecute(RespuestaBase result) {
			super.onPostExecute(result);
			if (this.ex!=null){
				IntentHelper.sendException(this.ex, RemoteFileBrowserActivity.this);        		
				pd.dismiss();
        	}else{
        		String msg;
            	if (result != null && result.getCodigo() !=0){
            		msg= result.getMensaje();
            	}else{
            		msg=getResources().getString(R.string.msg_action_success);
            		switch(action){
            			case copy: 
            				break;
            			case move:
            				getDir(currentRoot.getIdRecurso());
            				break;
            			case create:
            				getDir(currentRoot.getIdRecurso());
            			break;
            			case rename:
            				RespuestaRecurso resource=(RespuestaRecurso)contextMenuSelectedFile.getWrapped();
            				getDir(resource.getIdRecursoPadre());
            			 break;
            			case delete:
            				msg="Eliminado correctamente.";
            				resource=(RespuestaRecurso)contextMenuSelectedFile.getWrapped();
            				getDir(resource.getIdRecursoPadre());
            				break;
            			default:
            		}
            		
            	}
            	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            	pd.dismiss();
        	}
		}
	}
	
	/**
	 * Starts the task and waits for its result; it returns null if the wait is interrupted or the
	 * fetch fails.
	 */
	private List<RespuestaRecurso> listAllDirectories(){
		List<RespuestaRecurso> resources=null;
		ListAllDirectoriesAsyncTask allDirectoriesListTask=new ListAllDirectoriesAsyncTask();
		try {
			
			allDirectoriesListTask.execute();
			resources=allDirectoriesListTask.get();
		} catch (InterruptedException e) {
			IntentHelper.sendException(e, RemoteFileBrowserActivity.this);        		
			Log.e("RemoteExplorerActivity.listAllDirectories",e.getMessage());
		} catch (ExecutionException e) {
			IntentHelper.sendException(e, RemoteFileBrowserActivity.this);        		
			Log.e("RemoteExplorerActivity.listAllDirectories",e.getMessage());
		}
		return resources;
	}
	
	private class ListAllDirectoriesAsyncTask extends AsyncTask<Void, Void, List<RespuestaRecurso>>{
    	ProgressDialog pd;
    	Exception ex;
    	@Override
		protected void onPreExecute(){
    		pd=new ProgressDialog(RemoteFileBrowserActivity.this);
    		pd.setMessage("Cargando... ");
    		pd.show();
    	}
    
    	@Override
		protected List<RespuestaRecurso> doInBackground(Void... params) {
    		// A synthetic "/" entry with the top folder id is placed first, so the top folder can
    		// itself be chosen as destination.
    		RespuestaRecurso r=new RespuestaRecurso();
    		r.setIdRecurso(info.getIdRecurso());
    		r.setNombreRecurso("/");
			List<RespuestaRecurso> resources=null;
    		try {
				NubeWsClient wsClient = new NubeWsClient(appPref.getInfo(), appPref.getSessionToken());
				resources = wsClient.listAllDirectories(r);
				r.setRutaVirtual("/");
				resources.add(0,r);
			} catch (JsonParseException e) {
				this.ex=e;
				Log.e("ListAllDirectoriesAsyncTask.doInBackground",e.getMessage());
			} catch (JsonMappingException e) {
				this.ex=e;
				Log.e("ListAllDirectoriesAsyncTask.doInBackground",e.getMessage());
			} catch (IOException e) {
				this.ex=e;
				Log.e("ListAllDirectoriesAsyncTask.doInBackground",e.getMessage());
			} catch (RESTException e) {
				this.ex=e;
				Log.e("ListAllDirectoriesAsyncTask.doInBackground",e.getMessage());
			}
    		
    	
    		return resources;
    	}
    	
    	@Override
		protected void onPostExecute(List<RespuestaRecurso> result){
    		super.onPostExecute(result);
    		if (this.ex!=null){
        		if(ex instanceof IOException){
    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_net_error), Toast.LENGTH_SHORT).show();
    			}else{
    				IntentHelper.sendException(this.ex, RemoteFileBrowserActivity.this);
    			}
        		
        	}
    		pd.dismiss();
    	}
	}
   
	/**
	 * Ends the server session; a true reply closes the activity, false shows a retry message.
	 */
	private class SignOutAsyncTask extends AsyncTask<Void, Void, Boolean>{
    	ProgressDialog pd;    	
    	Exception ex;
    	
    	@Override
		protected void onPreExecute(){
    		pd=new ProgressDialog(RemoteFileBrowserActivity.this);
    		pd.setMessage("Cerrando... ");
    		pd.show(); 		
    	}
    	
    	@Override
		protected Boolean doInBackground(Void... params) {
    		Boolean response = null;
			try {
				NubeWsClient wsClient = new NubeWsClient(appPref.getInfo(), appPref.getSessionToken());
				response = wsClient.signOut();
			} catch (JsonParseException e) {
				Log.e("LoginAsyncTask", e.getMessage());
				this.ex=e;
			} catch (JsonMappingException e) {
				Log.e("LoginAsyncTask", e.getMessage());
				this.ex=e;
			} catch (IOException e) {
				Log.e("LoginAsyncTask", e.getMessage());
				this.ex=e;
			} catch (JSONException e) {
				Log.e("LoginAsyncTask", e.getMessage());
				this.ex=e;
			}
			return response;
    	}
    	
    	@Override
		protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);
        	if((this.ex!= null)){
        		if(ex instanceof IOException){
    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_net_error), Toast.LENGTH_SHORT).show();
    			}else{
    				IntentHelper.sendException(this.ex, RemoteFileBrowserActivity.this);        		
        		}
        	}else if (result) {
        		finish();
			}else{
				Toast.makeText(getApplicationContext(), "No se pudo cerrar la sesión. Vuleva a intentar.", Toast.LENGTH_SHORT).show();
			}
       
        	pd.dismiss();
    	}
    	
    }
	/**
	 * Deletes everything under the cache folder but keeps the folder itself; ex is never assigned
	 * here, so the completion toast is shown even when some deletions only logged warnings.
	 */
	private class ClearCacheAsyncTask extends AsyncTask<Void, Void, Void>{
    	ProgressDialog pd;    	
    	Exception ex;
    	
    	@Override
		protected void onPreExecute(){
    		pd=new ProgressDialog(RemoteFileBrowserActivity.this);
    		pd.setMessage("Eliminando... ");
    		pd.show(); 		
    	}
    	/**
    	 * Children are deleted before their directory because a directory must be empty to be
    	 * removed. The top-level check relies on tempDir's trailing "/" matching getAbsolutePath
    	 * plus "/".
    	 */
    	private void clearTempDir(File f) {
    	    if(f.isDirectory())
    	        for(File c : f.listFiles())
    	            clearTempDir(c);
    	    if(tempDir.equals(f.getAbsolutePath()+"/")){
    	    	return;
    	    }else if (!f.delete()){
    	    	Log.w("ClearCacheAsyncTask","Error al tratar de eliminar el archivo: "+f);
    	    }
    	}
    	@Override
		protected Void doInBackground(Void... params) {
			clearTempDir(new File(tempDir));
			return null;	
			
    	}

    	
    	@Override
		protected void onPostExecute(Void result){
    		super.onPostExecute(result);
        	if((this.ex!= null)){
        		if(ex instanceof IOException){
    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_net_error), Toast.LENGTH_SHORT).show();
    			}else{
    				IntentHelper.sendException(this.ex, RemoteFileBrowserActivity.this);        		
        		}
        	}
			Toast.makeText(getApplicationContext(), "Se han eliminado los archivos temporales.", Toast.LENGTH_SHORT).show();
							
        	pd.dismiss();
    	}
    	
    }
}
