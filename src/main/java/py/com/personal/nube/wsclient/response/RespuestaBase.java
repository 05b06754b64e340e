package py.com.personal.nube.wsclient.response;

/**
 * Common part of every service answer: a result code (0 for success) and its message.
 */
public class RespuestaBase {

	/**
	 * Left at 0 until set, which is the same value that marks success.
	 */
	private int codigo;
	private String mensaje;

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

}
