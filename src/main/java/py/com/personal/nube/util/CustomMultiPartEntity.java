package py.com.personal.nube.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

import py.com.personal.nube.wsclient.RESTUtil;

/**
 * Multipart entity that tells the listener, while it is sent, the running total scaled to the
 * parts' own bytes, so that it ends at their length whatever the headers and boundaries add.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	private final RESTUtil.ProgressListener listener;
	private long partsLength = 0;

	public CustomMultiPartEntity(HttpMultipartMode mode, RESTUtil.ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void addPart(String name, ContentBody contentBody) {
		super.addPart(name, contentBody);
		// Only parts added through this method count toward the scaled total.
		partsLength += contentBody.getContentLength();
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				// Scales bytes sent to part bytes, multiplying first so integer division keeps
				// precision. With 1000 part bytes in a 1200-byte body, 600 sent reports 500, and
				// the last byte reports exactly 1000.
				listener.transferred(transferred * partsLength / getContentLength());
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred * partsLength / getContentLength());
			}
		});
	}

}
