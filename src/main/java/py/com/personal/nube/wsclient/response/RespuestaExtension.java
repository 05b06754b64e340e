/*
 * Bean extending RespuestaBase with an idExtensionInvalida number and an extension string, each
 * behind a getter/setter pair that Jackson's ObjectMapper can bind JSON properties to.
 */
package py.com.personal.nube.wsclient.response;

public class RespuestaExtension extends  RespuestaBase {

	private long idExtensionInvalida;
	private String extension;
	
	public long getIdExtensionInvalida() {
		return idExtensionInvalida;
	}

	public void setIdExtensionInvalida(long idExtensionInvalida) {
		this.idExtensionInvalida = idExtensionInvalida;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}


}
