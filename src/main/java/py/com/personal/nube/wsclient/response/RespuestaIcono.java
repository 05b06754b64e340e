/*
 * Bean extending RespuestaBase with idIcono, extension, rutaAbsoluta and esgenerico, each behind a
 * getter/setter pair. Jackson takes the boolean's property name esgenerico from isEsgenerico and
 * setEsgenerico; absent number and boolean properties leave 0 and false.
 */
package py.com.personal.nube.wsclient.response;

public class RespuestaIcono extends RespuestaBase {

	private long idIcono;
	private String extension;
	private String rutaAbsoluta;
	private boolean esgenerico;

	public long getIdIcono() {
		return idIcono;
	}

	public void setIdIcono(long idIcono) {
		this.idIcono = idIcono;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getRutaAbsoluta() {
		return rutaAbsoluta;
	}

	public void setRutaAbsoluta(String rutaAbsoluta) {
		this.rutaAbsoluta = rutaAbsoluta;
	}

	public boolean isEsgenerico() {
		return esgenerico;
	}

	public void setEsgenerico(boolean esgenerico) {
		this.esgenerico = esgenerico;
	}
	
	
	
	
	
}
