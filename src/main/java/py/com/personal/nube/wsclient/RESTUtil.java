/*
 * Wraps one Apache HttpClient and one Jackson ObjectMapper to call JSON web services. Builder
 * methods put JSON Accept and Content-type headers on GET, POST, PUT and DELETE requests. The
 * execute methods send those requests, check the status and map the body into the caller's class.
 * Form posts, multipart uploads with progress reporting, and streamed file downloads go through
 * the same client. uploadFile, executeGet, downloadFile and the POST and PUT helpers throw
 * RESTException on any status other than 200, while the map form post relies on a handler that
 * throws HttpResponseException.
 */
package py.com.personal.nube.wsclient;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

import py.com.personal.nube.util.CustomMultiPartEntity;

public class RESTUtil {

	/**
	 * Every call on this instance uses this mapper to write request objects as JSON and to read
	 * response JSON into the caller's class; it is protected so subclasses can reuse it.
	 */
	protected ObjectMapper mapper = new ObjectMapper();
	/**
	 * Every request made by this instance goes through this one client, so its connection handling
	 * and cookie store carry over from one call to the next.
	 */
	protected DefaultHttpClient httpclient = new DefaultHttpClient();

	/**
	 * Percent-encodes a string for a URL. The text becomes UTF-8 bytes, each byte is held as one
	 * char through ISO-8859-1, and each char that isUnsafe flags becomes %XY in upper-case hex. A
	 * space (32) gives 32/16=2 and 32%16=0, so %20; 'é' becomes bytes 195 and 169, so %C3%A9.
	 */
	public static String encode(String url) {

		// trim removes any padding chars the encoder's backing array holds past the encoded bytes,
		// and it also strips control or space chars at either end of the input, so those are never
		// encoded.
		try {
			url = new String(Charset.forName("UTF-8").encode(url).array(),
					"ISO-8859-1").trim();
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support ISO-8859-1, so this branch is not expected; if it runs, url
			// keeps its original value.
			e.printStackTrace();
		}

		StringBuilder resultStr = new StringBuilder();

		for (char ch : url.toCharArray()) {
			if (isUnsafe(ch)) {
				resultStr.append('%');
				resultStr.append(toHex(ch / 16));
				resultStr.append(toHex(ch % 16));
			} else {
				resultStr.append(ch);
			}
		}
		return resultStr.toString();
	}

	/**
	 * Maps 0..15 to one upper-case hex digit: 0-9 give '0'-'9' and 10-15 give 'A'-'F', so 12 gives
	 * 'C'.
	 */
	private static char toHex(int ch) {
		return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
	}

	/**
	 * Returns true for every char of 128 or more, which covers all non-ASCII bytes after encode's
	 * conversion, and for space and the listed symbols; letters, digits and other ASCII
	 * punctuation pass through unchanged.
	 */
	private static boolean isUnsafe(char ch) {
		if (ch >= 128 || ch < 0) {
			return true;
		}
		return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
	}

	/**
	 * The GET and DELETE builders set the same Accept and Content-type headers as the POST and PUT
	 * builders, even though they carry no body.
	 */
	protected HttpGet getHttpGet(String url) {

		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		get.setHeader("Content-type", "application/json;charset=UTF-8");
		return get;

	}

	protected HttpPost getHttpPost(String url) {

		HttpPost post = new HttpPost(url);
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json;charset=UTF-8");
		return post;

	}

	protected HttpPut getHttpPut(String url) {
		HttpPut put = new HttpPut(url);
		put.setHeader("Accept", "application/json");
		put.setHeader("Content-type", "application/json;charset=UTF-8");
		return put;
	}

	protected HttpDelete getHttpDelete(String url) {
		HttpDelete delete = new HttpDelete(url);
		delete.setHeader("Accept", "application/json");
		delete.setHeader("Content-type", "application/json;charset=UTF-8");
		return delete;
	}

	/**
	 * Returns the raw response with no status check; the caller must read or consume its entity.
	 */
	protected HttpResponse executeGetResponse(String url)
			throws ClientProtocolException, IOException {
		HttpGet get = getHttpGet(url);
		return httpclient.execute(get);

	}

	/**
	 * Sends the map's entries as a URL-encoded form POST and maps the JSON reply to returnType.
	 * Because getResponseHandler handles status and body, a status of 300 or more surfaces as
	 * HttpResponseException rather than RESTException.
	 */
	public Object executePostForm(String url, Class returnType,
			HashMap<String, String> objects) throws JsonGenerationException,
			JsonMappingException, IOException, JSONException {

		HttpPost post = new HttpPost(url);

		// Parameters follow the HashMap's iteration order, not the order in which the entries were
		// inserted.
		Iterator<String> keys = objects.keySet().iterator();

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		while (keys.hasNext()) {
			String k = keys.next();
			String v = objects.get(k);
			parameters.add(new BasicNameValuePair(k, v));
		}
		// The content type, with the UTF-8 charset the values are encoded in, comes from
		// UrlEncodedFormEntity itself. Using the JSON post builder here would send the form under
		// the wrong header.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
		post.setEntity(entity);
		String responseBody = httpclient.execute(post, getResponseHandler());

		return mapper.readValue(responseBody, returnType);
	}

	/**
	 * Posts the file as the multipart part named uploadedFile and maps the reply to returnType,
	 * with no status check.
	 */
	public Object executePostForm(String url, Class returnType, File file)
			throws ClientProtocolException, IOException {
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		HttpPost post = new HttpPost(url);
		entity.addPart("uploadedFile", new FileBody(file));
		post.setEntity(entity);
		// The entity's Content-Type carries the multipart boundary that separates the parts in the
		// body.
		Header header = entity.getContentType();
		post.addHeader(header);
		HttpResponse response = httpclient.execute(post);

		String json = EntityUtils.toString(response.getEntity());
		return mapper.readValue(json, returnType);
	}

	/**
	 * Works like the multipart post above, but the listener is handed to CustomMultiPartEntity and
	 * any status other than 200 becomes RESTException.
	 */
	public Object uploadFile(String url, Class returnType, File file,
			ProgressListener listener) throws ClientProtocolException,
			IOException, RESTException {
		CustomMultiPartEntity entity = new CustomMultiPartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, listener);

		HttpPost post = new HttpPost(url);
		entity.addPart("uploadedFile", new FileBody(file));
		post.setEntity(entity);
		Header header = entity.getContentType();
		post.addHeader(header);
		HttpResponse response = httpclient.execute(post);

		if (response.getStatusLine().getStatusCode() != 200) {

			RESTException ex = new RESTException("Http Error "
					+ response.getStatusLine().getStatusCode() + " - "
					+ response.getStatusLine().getReasonPhrase());
			// The exception's trace is replaced with the current thread's stack, whose top frame
			// is Thread.getStackTrace itself.
			StackTraceElement[] stl = Thread.currentThread().getStackTrace();
			ex.setStackTrace(stl);
			// Consuming the error body releases the client's connection before the exception
			// leaves.
			EntityUtils.consume(response.getEntity());
			throw ex;

		}

		String json = EntityUtils.toString(response.getEntity());

		return mapper.readValue(json, returnType);
	}

	/**
	 * Serializes o with the shared mapper and POSTs it. Any status other than 200 throws, so a
	 * response is returned only when the status is 200, with its body still unread.
	 */
	protected HttpResponse executePost(String url, Object o)
			throws JsonGenerationException, JsonMappingException, IOException,
			RESTException

	{
		HttpPost post = getHttpPost(url);
		String json = mapper.writeValueAsString(o);
		// StringEntity encodes the JSON text in the UTF-8 that the Content-type header declares.
		StringEntity se = new StringEntity(json, "UTF-8");
		post.setEntity(se);
		HttpResponse response = httpclient.execute(post);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

			RESTException ex = new RESTException("Http Error "
					+ response.getStatusLine().getStatusCode() + " - "
					+ response.getStatusLine().getReasonPhrase());
			StackTraceElement[] stl = Thread.currentThread().getStackTrace();
			ex.setStackTrace(stl);

			throw ex;

		}
		return response;

	}

	/**
	 * Follows the same flow as executePost, using PUT.
	 */
	protected HttpResponse executePut(String url, Object o)
			throws JsonGenerationException, JsonMappingException, IOException,
			RESTException {

		HttpPut put = getHttpPut(url);
		String json = mapper.writeValueAsString(o);
		StringEntity se = new StringEntity(json, "UTF-8");
		put.setEntity(se);
		HttpResponse response = httpclient.execute(put);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

			RESTException ex = new RESTException("Http Error "
					+ response.getStatusLine().getStatusCode() + " - "
					+ response.getStatusLine().getReasonPhrase());
			StackTraceElement[] stl = Thread.currentThread().getStackTrace();
			ex.setStackTrace(stl);
			throw ex;

		}
		return response;

	}

	/**
	 * Returns the raw response with no status check; reading or consuming the entity is left to
	 * the caller.
	 */
	protected HttpResponse executeDelete(String url)
			throws ClientProtocolException, IOException {

		HttpDelete delete = getHttpDelete(url);
		return httpclient.execute(delete);

	}

	/**
	 * Reads the body line by line in the platform's default charset and ends every line, the last
	 * included, with \n.
	 */
	@Deprecated
	private String readEntityContent(HttpEntity entity)
			throws IllegalStateException, IOException {

		InputStreamReader isr = null;
		StringBuilder sb = new StringBuilder();
		try {
			InputStream is = entity.getContent();
			isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		}

		finally {
			isr.close();
		}
		return sb.toString();
	}

	/**
	 * GETs url with JSON headers and maps the body to cls; a status other than 200 consumes the
	 * body and throws RESTException.
	 */
	public Object executeGet(String url, Class cls)
			throws ClientProtocolException, IOException, RESTException {

		HttpResponse response = executeGetResponse(url);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

			RESTException ex = new RESTException("Http Error "
					+ response.getStatusLine().getStatusCode() + " - "
					+ response.getStatusLine().getReasonPhrase());
			StackTraceElement[] stl = Thread.currentThread().getStackTrace();
			ex.setStackTrace(stl);
			EntityUtils.consume(response.getEntity());
			throw ex;

		}

		// "UTF8" is an accepted alias of UTF-8 and is used for decoding only when the response
		// names no charset.
		String json = EntityUtils.toString(response.getEntity(), "UTF8");
		return mapper.readValue(json, cls);
	}

	/**
	 * Streams the body of a plain GET, without the JSON headers, into the file at path and returns
	 * that file, replacing any existing one. Returns null when the response has no entity or no
	 * content stream.
	 */
	public File downloadFile(String url, String path,
			ProgressListener listener) throws ClientProtocolException,
			IOException, RESTException {

		File file = null;
		HttpGet get = new HttpGet(url);
		HttpResponse response = httpclient.execute(get);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

			RESTException ex = new RESTException("Http Error "
					+ response.getStatusLine().getStatusCode() + " - "
					+ response.getStatusLine().getReasonPhrase());
			StackTraceElement[] stl = Thread.currentThread().getStackTrace();
			ex.setStackTrace(stl);
			EntityUtils.consume(response.getEntity());
			throw ex;

		}

		HttpEntity entity = response.getEntity();
		// Running total of bytes written so far: for a 2500-byte body the listener sees 1024, 2048
		// and then 2500.
		int transferred = 0;
		if (entity != null) {
			InputStream in = entity.getContent();
			if (in != null) {
				file = new File(path);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					transferred += len;
					listener.transferred(transferred);
				}
				out.flush();
				out.close();
				in.close();
			}
		}

		return file;
	}

	/**
	 * Delegates to executePost(url, o), which already throws on any status other than 200, then
	 * maps the body to cls using EntityUtils' default charset.
	 */
	public Object executePost(String url, Class cls, Object object)
			throws ClientProtocolException, IOException, RESTException {

		HttpResponse response = executePost(url, object);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

			RESTException ex = new RESTException("Http Error "
					+ response.getStatusLine().getStatusCode() + " - "
					+ response.getStatusLine().getReasonPhrase());
			StackTraceElement[] stl = Thread.currentThread().getStackTrace();
			ex.setStackTrace(stl);
			throw ex;

		}

		String json = EntityUtils.toString(response.getEntity());
		return mapper.readValue(json, cls);
	}

	/**
	 * Builds the handler used by the map form post. Any status of 300 or more, redirects included,
	 * throws HttpResponseException with its code and reason. Otherwise it returns the body decoded
	 * as UTF-8 when the response names no charset, or null when there is no entity.
	 */
	private ResponseHandler<String> getResponseHandler() {
		// Create a custom response handler
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			@Override
			public String handleResponse(final HttpResponse response)
					throws HttpResponseException, IOException {
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() >= 300) {
					throw new HttpResponseException(response.getStatusLine()
							.getStatusCode(), response.getStatusLine()
							.getReasonPhrase());
				}

				HttpEntity entity = response.getEntity();
				return entity == null ? null : EntityUtils.toString(entity,
						"UTF-8");
			}

		};
		return responseHandler;
	}

	/**
	 * Receives running totals, not per-chunk amounts: downloadFile calls it after each read of up
	 * to 1024 bytes, and uploadFile passes it on to CustomMultiPartEntity.
	 */
	public interface ProgressListener {
		/**
		 * Reports the current transfer progress in bytes.
		 */
		void transferred(long bytesTransferred);

	}

}
