/*
 * Wraps the cloud storage REST service: each public method builds a URL from baseUrl plus path
 * segments, or a form map, hands it to RESTUtil, and casts the parsed reply to the expected
 * response class. Most calls need accountId and token. The first constructor takes them from
 * account info and a session token. The second has only the line number and an activity, so
 * authenticate must run first to get the token, and its call to getAccountInfo then fills
 * accountId. Path-style calls put the token as the last URL segment, while form posts send it as
 * tokenIdSession.
 */
package py.com.personal.nube.wsclient;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import py.com.personal.nube.util.IntentHelper;
import py.com.personal.nube.wsclient.response.RespuestaBase;
import py.com.personal.nube.wsclient.response.RespuestaInfo;
import py.com.personal.nube.wsclient.response.RespuestaRecurso;

public class NubeWsClient {
	/**
	 * URL base de los servicios
	 */
	private static String baseUrl = System.getProperty("nube.baseUrl", "https://api.cloud.example/servicios");

	/**
	 * Left null by the second constructor until getAccountInfo runs; it holds the account id as
	 * text and appears in most URLs and forms.
	 */
	private String accountId = null;
	private String token;
	private String lineNumber;
	private String TAG = "NubeWsClient";

	private Activity activity;

	private ObjectMapper mapper = null;
	/**
	 * Set only by callService, which overwrites it with each connection it opens.
	 */
	private HttpURLConnection connection = null;
	private RESTUtil restUtil = null;

	/**
	 * Accumulator for listAllDirectories; it is cleared at the start of each top-level call and
	 * returned directly, so a list a caller got earlier changes on the next call.
	 */
	private List<RespuestaRecurso> dirList = null;

	/**
	 * Cache for getAccountInfo; once set it is not fetched again, even after authenticate replaces
	 * the token.
	 */
	private RespuestaInfo accountInfo = null;

	public NubeWsClient(RespuestaInfo accountInfo, String token) throws IOException {
		restUtil = new RESTUtil();
		mapper = new ObjectMapper();
		// The account info is read here but not stored in the accountInfo field, so a later
		// getAccountInfo still fetches it from the service.
		lineNumber = accountInfo.getNumeroMovil();
		accountId = String.valueOf(accountInfo.getIdCuenta());
		this.token = token;
	}

	/**
	 * No token or account id is set here; authenticate supplies both before the file calls can
	 * build their URLs.
	 */
	public NubeWsClient(Activity activity, String lineNumber) throws IOException {
		restUtil = new RESTUtil();
		mapper = new ObjectMapper();

		this.lineNumber = lineNumber;
		this.activity = activity;
	}

	/**
	 * @return the baseUrl
	 */
	public static String getBaseUrl() {
		return baseUrl;
	}


	/**
	 * Checks with the activity from the second constructor. A client built with the first has no
	 * activity to check with, so its calls go ahead, as the file calls do.
	 */
	private boolean isNetworkAvailable() {
		if (activity == null) {
			return true;
		}
		try{
			final String TAG = "Login";
			ConnectivityManager connectivityManager
					= (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

			//Object que contiene los detalles de la última conexión del dispositivo
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			//Si el ultimo registro es diferente a null y este está conectado o conectándose
			if(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()){
				Log.d(TAG, "Network available:true");
				return true;
			} else{
				Log.d(TAG, "Network available:false");
				Toast.makeText(activity.getApplicationContext(), "Verifique que el pack de datos esté activo", Toast.LENGTH_SHORT).show();
				return false;
			}

		}catch(Exception e){
			// Any failure while querying connectivity is reported through the mail intent, and the
			// method falls through to return false.
			IntentHelper.sendException(e, activity);
		}

		return false;
	}

	public RespuestaInfo getAccountInfo() throws IOException, RESTException {

		if (isNetworkAvailable()) {

			// Fetches only on the first call. The URL is baseUrl/info/lineNumber/token, so the
			// token must already be set; accountId is refreshed from the cached info on every
			// successful call.
			if (accountInfo == null) {
				accountInfo = (RespuestaInfo) restUtil.executeGet(
						baseUrl + "/info/" + lineNumber + "/" + token
						, RespuestaInfo.class);
			}
			//Inicializamos el elemento que identifica a la cuenta
			accountId = String.valueOf(accountInfo.getIdCuenta());

			return accountInfo;
		}

		// Null means no network, not an empty account, so callers must check for it.
		return null;
	}

	/**
	 * Performs a plain GET on baseUrl + method + "/" + token and returns the body as text, without
	 * going through RESTUtil.
	 */
	@Deprecated
	private String callService(String method) throws IOException {

		URL serviceUrl = new URL(baseUrl + method + "/" + token);
		connection = (HttpURLConnection) serviceUrl.openConnection();

		// Get Response
		InputStream is = new BufferedInputStream(connection.getInputStream());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bufferArray = new byte[1024];

		int len = 0;
		// read returns -1 at end of stream, which ends the loop; chunks of up to 1024 bytes are
		// appended in order.
		while ((len = is.read(bufferArray)) > 0) {
			bos.write(bufferArray, 0, len);
		}

		// Decodes the bytes with the platform default charset.
		String serviceResponse = bos.toString();
		connection.disconnect();

		return serviceResponse;

	}
	public RespuestaBase createAccount(Long IdPlan, String email, String nombreCompleto, String nickname) throws RESTException {
		Long idPlan = 1L;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("idPlan", idPlan.toString());
		params.put("numeroMovil", lineNumber);
		params.put("email", email);
		params.put("nombreCompleto", nombreCompleto);
		params.put("nickname", nickname);
		params.put("tokenIdSession", token);

		// Each checked failure from the post is logged and rethrown wrapped in RESTException, so
		// callers handle one exception type.
		try {
			return (RespuestaBase) restUtil.executePostForm(baseUrl
					+ "/info/crearCuenta", RespuestaBase.class, params);
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getLocalizedMessage());
			e.printStackTrace();
			throw new RESTException(e);
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
			e.printStackTrace();
			throw new RESTException(e);
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage());
			e.printStackTrace();
			throw new RESTException(e);
		}


	}
	/**
	 * Lista directorio
	 */
	public List<RespuestaRecurso> listDirectory(Long idDirectorio, boolean soloDirectorio) throws JsonParseException, JsonMappingException, IOException, RESTException {
		String method = "/archivo/listarDirectorio";
		String directoryId = idDirectorio.toString();

		List<RespuestaRecurso> recursosList = new ArrayList<RespuestaRecurso>();
		// Path order is directory id, account id, the soloDirectorio flag as true or false, then
		// token; for example, id 5, account 12 and true give /archivo/listarDirectorio/5/12/true/
		// followed by the token.
		RespuestaRecurso[] recursos = (RespuestaRecurso[]) restUtil.executeGet(baseUrl + method + "/" + directoryId + "/" + accountId + "/" + soloDirectorio + "/" + token,
				RespuestaRecurso[].class);

		// A null or empty array yields an empty list, never null.
		if(recursos!=null && recursos.length>0){
			Collections.addAll(recursosList, recursos);
		}
		return recursosList;

	}

	public List<RespuestaRecurso> listAllDirectories(RespuestaRecurso parent) throws JsonParseException, JsonMappingException, IOException, RESTException{
		// Starts a fresh walk; the true flag clears the shared accumulator.
		return listAllDirectories(parent,true);
	}
	@Deprecated
	private List<RespuestaRecurso> listAllDirectories(RespuestaRecurso parent, boolean firstDirectory) throws JsonParseException, JsonMappingException, IOException, RESTException {


		// Only the outermost call clears dirList; recursive calls pass false so they append to the
		// same list.
		if(firstDirectory){
			if(dirList==null)
				dirList = new ArrayList<RespuestaRecurso>();

			dirList.clear();
		}

		// soloDirectorio is true, so only subfolders come back, and each one is walked depth-first
		// before its next sibling.
		List<RespuestaRecurso> files = listDirectory(parent.getIdRecurso(), true);
		if(files!=null){
			for (RespuestaRecurso directorio : files) {
				// Builds the virtual path from the parent's: a root with no path and a child Fotos
				// gives /Fotos, and its child Viajes gets /Fotos/Viajes. The path is written onto
				// the returned object itself.
				if(parent.getRutaVirtual()==null){
					directorio.setRutaVirtual("/"+directorio.getNombreRecurso());
				}else{
					directorio.setRutaVirtual(parent.getRutaVirtual()+"/"+directorio.getNombreRecurso());
				}
				// The duplicate check relies on RespuestaRecurso's equals.
				if (!dirList.contains(directorio)) {
					dirList.add(directorio);
				}
				listAllDirectories(directorio, false);
			}
		} else{
			dirList.add(parent);
		}
		return dirList;
	}
	public RespuestaRecurso getResourceInfo(Long idRecurso) throws IOException{

		RespuestaRecurso recursoInfo = new RespuestaRecurso();

		String method = "/archivo/info";
		String idResource = idRecurso.toString();

		// callService appends the token, so the full path is /archivo/info/id/accountId/token.
		String resourceInfo = this.callService(method + "/" + idResource + "/" + accountId);
		if (resourceInfo == null){
			return recursoInfo;
		} else {
			// Jackson parses the JSON text into a new RespuestaRecurso.
			recursoInfo = mapper.readValue(resourceInfo,recursoInfo.getClass());
			return recursoInfo;
		}
	}

	/**
	 * Downloads a file to the given path
	 */
	public File downloadFile(Long idArchivo, String fileName, RESTUtil.ProgressListener progressListener) throws IOException, RESTException {
		// URL order is file id, account id, token; the file name and listener go to RESTUtil,
		// which returns the resulting file.
		return restUtil.downloadFile(baseUrl+"/archivo/descargar/"+idArchivo.toString() +"/"+accountId+"/"+token, fileName, progressListener);
	}


	public RespuestaRecurso createFolder(long parent, String nombreCarpeta) throws JsonGenerationException, JsonMappingException, IOException, JSONException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("idRecurso", String.valueOf(parent));
		params.put("nombre", nombreCarpeta);
		params.put("idCuenta", accountId);
		params.put("tokenIdSession", token);
		return (RespuestaRecurso) restUtil.executePostForm(baseUrl + "/archivo/crearDirectorio", RespuestaRecurso.class,params);
	}
	public RespuestaRecurso uploadFile(File file, long targetDirId, RESTUtil.ProgressListener progressListener) throws ClientProtocolException, IOException, RESTException {
		// The file name is encoded with RESTUtil.encode because it becomes a path segment between
		// the target directory id and the account id.
		return (RespuestaRecurso) restUtil.uploadFile(baseUrl + "/archivo/subir/"+targetDirId+"/"+RESTUtil.encode(file.getName())+"/"+accountId+"/"+token, RespuestaRecurso.class, file, progressListener);
	}
	public RespuestaBase moveResource(long sourceId, long targetDirId) throws IOException{
		// Moving and copying share one form and differ only in the path segment, mover or copiar,
		// and in the class the reply is parsed into.
		return (RespuestaBase) moveOrCopyResource("mover", sourceId, targetDirId, RespuestaBase.class);
	}
	public RespuestaRecurso copyResource(long sourceId, long targetDirId) throws IOException{
		return (RespuestaRecurso) moveOrCopyResource("copiar", sourceId, targetDirId, RespuestaRecurso.class);
	}
	private Object moveOrCopyResource(String method, long sourceId, long targetDirId, Class<?> responseType) throws IOException {
	    Object result = null;

	    HashMap<String, String> params = new HashMap<String, String>();
	    params.put("idRecurso", String.valueOf(sourceId));
	    params.put("idRecursoDestino", String.valueOf(targetDirId));
	    params.put("idCuenta", accountId);
	    params.put("tokenIdSession", token);

	    // JSON and mapping exceptions are printed and swallowed, which leaves result null; only
	    // IOException reaches the caller.
	    try {
	        result = restUtil.executePostForm(baseUrl + "/archivo/" + method,
	                responseType, params);
	    } catch (JsonGenerationException e) {
	        e.printStackTrace();
	    } catch (JsonMappingException e) {
	        e.printStackTrace();
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }

	    return result;
	}
	public RespuestaBase renameResource(long sourceId, String newName) throws IOException, JSONException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("idRecurso", String.valueOf(sourceId));
		params.put("nombre", newName);
		params.put("idCuenta", accountId);
		params.put("tokenIdSession", token);

		return (RespuestaRecurso) restUtil.executePostForm(baseUrl + "/archivo/renombrar", RespuestaRecurso.class,params);
	}
	public RespuestaBase deleteResource(long sourceId) throws JsonGenerationException, JsonMappingException, IOException, JSONException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("idRecurso", String.valueOf(sourceId));
		params.put("idCuenta", accountId);
		params.put("tokenIdSession", token);
		return (RespuestaBase) restUtil.executePostForm(baseUrl + "/archivo/borrar", RespuestaBase.class,params);
	}

	public List<RespuestaRecurso> listTrashBin() throws JsonParseException, JsonMappingException, IOException, RESTException {
		List<RespuestaRecurso> recursosList = new ArrayList<RespuestaRecurso>();

		RespuestaRecurso[] recursos = (RespuestaRecurso[]) restUtil.executeGet(baseUrl+ "/archivo/listarPapelera/" + accountId + "/" + token,
				RespuestaRecurso[].class);
		Collections.addAll(recursosList, recursos);
		return recursosList;
	}

	public RespuestaRecurso authenticate(String password) throws JsonGenerationException, JsonMappingException, IOException, JSONException, RESTException {
		if(isNetworkAvailable()){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("usuario", lineNumber);
			params.put("password", password);
			params.put("aplicacion", "clavepersonal");
			// The form sends the line number as usuario, together with a fixed aplicacion value.
			RespuestaRecurso recurso = (RespuestaRecurso)  restUtil.executePostForm(baseUrl+ "/session/autenticar", RespuestaRecurso.class,params);
			// A codigo of -1 signals failure. Otherwise the session token arrives in mensaje and
			// must be stored before getAccountInfo runs, because that URL uses it.
			if(recurso.getCodigo()!=-1){
				this.token = recurso.getMensaje();
				getAccountInfo();
			}
			return recurso;
		}
		// Null here means no network, unlike a failed login, which returns the reply with codigo
		// -1.
		return null;
	}

	public Boolean signOut() throws JsonGenerationException, JsonMappingException, IOException, JSONException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tokenIdSession", token);
		// Only the session token is sent, and the reply is parsed as a Boolean.
		return (Boolean) restUtil.executePostForm(baseUrl + "/session/cerrar", Boolean.class,params);
	}

}
