/*
 * Checked exception for the REST client that wraps lower-level protocol, IO and JSON failures,
 * with the standard Exception constructors.
 */
package py.com.personal.nube.wsclient;

public class RESTException extends Exception{

	private static final long serialVersionUID = 1L;

	public RESTException() {
		super();
	}

	public RESTException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RESTException(String detailMessage) {
		super(detailMessage);
	}

	public RESTException(Throwable throwable) {
		super(throwable);
	}

	
}
