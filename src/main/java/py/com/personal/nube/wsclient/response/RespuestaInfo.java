/*
 * Holds the account data of an info answer, as plain fields with getters and setters, on top of
 * the base code and message.
 */
package py.com.personal.nube.wsclient.response;

/**
 * Account information; AppPreferences stores each field under the same name.
 */
public class RespuestaInfo extends RespuestaBase {

	private String email;
	private String nickname;
	private String nombreCompleto;
	/**
	 * After a login, the tests expect this to equal the line number that was typed.
	 */
	private String numeroMovil;
	private String plan;
	private long idCuenta;
	private long idPlan;
	/**
	 * The account's root folder.
	 */
	private long idRecurso;
	/**
	 * Value as sent by the service; nothing in this class checks or limits it.
	 */
	private long tamMaxArchivo;
	/**
	 * Used space: the account dialog shows this against tamPlan, so 1 used of a 3-byte plan reads
	 * 33.33%.
	 */
	private long tamNormal;
	/**
	 * Plan size, the divisor of the usage percentage shown in the account dialog.
	 */
	private long tamPlan;
	private long tamShared;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNombreCompleto() {
		return nombreCompleto;
	}

	public void setNombreCompleto(String nombreCompleto) {
		this.nombreCompleto = nombreCompleto;
	}

	public String getNumeroMovil() {
		return numeroMovil;
	}

	public void setNumeroMovil(String numeroMovil) {
		this.numeroMovil = numeroMovil;
	}

	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	public long getIdCuenta() {
		return idCuenta;
	}

	public void setIdCuenta(long idCuenta) {
		this.idCuenta = idCuenta;
	}

	public long getIdPlan() {
		return idPlan;
	}

	public void setIdPlan(long idPlan) {
		this.idPlan = idPlan;
	}

	/**
	 * LoadImageActivity uploads into this id; after a login the tests expect it to equal the
	 * server's root id.
	 */
	public long getIdRecurso() {
		return idRecurso;
	}

	public void setIdRecurso(long idRecurso) {
		this.idRecurso = idRecurso;
	}

	public long getTamMaxArchivo() {
		return tamMaxArchivo;
	}

	public void setTamMaxArchivo(long tamMaxArchivo) {
		this.tamMaxArchivo = tamMaxArchivo;
	}

	public long getTamNormal() {
		return tamNormal;
	}

	public void setTamNormal(long tamNormal) {
		this.tamNormal = tamNormal;
	}

	public long getTamPlan() {
		return tamPlan;
	}

	public void setTamPlan(long tamPlan) {
		this.tamPlan = tamPlan;
	}

	public long getTamShared() {
		return tamShared;
	}

	public void setTamShared(long tamShared) {
		this.tamShared = tamShared;
	}

}
