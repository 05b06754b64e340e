package py.com.personal.nube;

import java.io.IOException;
import java.net.URI;

import storage.StorageServer;

/**
 * Starts the storage stand-in from stubs/ where nube.baseUrl points, with one test account.
 */
public final class StandIn {

	public static final String LINE = "0981123456";
	public static final String PASSWORD = "clave";

	public static StorageServer start() throws IOException {
		return StorageServer.start(URI.create(System.getProperty("nube.baseUrl")).getPort(), LINE, PASSWORD);
	}
}
