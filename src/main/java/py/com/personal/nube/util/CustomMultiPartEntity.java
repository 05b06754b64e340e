package py.com.personal.nube.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import py.com.personal.nube.wsclient.RESTUtil;

/**
 * Multipart entity that tells the listener the running total of bytes written while it is sent.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	private final RESTUtil.ProgressListener listener;

	public CustomMultiPartEntity(HttpMultipartMode mode, RESTUtil.ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}

}
