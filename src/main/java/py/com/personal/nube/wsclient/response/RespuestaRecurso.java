/*
 * Bean extending RespuestaBase that holds thirteen fields: two long ids, a BigDecimal byte count,
 * four boolean flags, a Timestamp, five strings. Each field has a getter/setter pair, the shape
 * Jackson's ObjectMapper in RESTUtil binds JSON properties to.
 */
package py.com.personal.nube.wsclient.response;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RespuestaRecurso extends RespuestaBase {


private long idRecurso;
private long idRecursoPadre;
/**
 * BigDecimal takes any JSON number without the rounding a double would bring, and it stays null
 * when the property is absent.
 */
private BigDecimal bytes;
/**
 * Jackson names the boolean properties from their setters and is-getters, so they are esdir,
 * eslink, estaborrado and espublic; any that are missing stay false.
 */
private boolean esdir;
private boolean eslink;
private boolean estaborrado;
/**
 * Jackson binds java.sql.Timestamp from a JSON number read as epoch milliseconds; the field stays
 * null when the property is absent.
 */
private Timestamp fechaModificacion;
private String mimeType;
private String nombreRecurso;
private String rutaVirtual;
/**
 * Held as a string, separately from the numeric bytes field; nothing in this class keeps the two
 * consistent.
 */
private String tamanio;
private String icono;
private boolean espublic;
public long getIdRecurso() {
	return idRecurso;
}
public void setIdRecurso(long idRecurso) {
	this.idRecurso = idRecurso;
}
public long getIdRecursoPadre() {
	return idRecursoPadre;
}
public void setIdRecursoPadre(long idRecursoPadre) {
	this.idRecursoPadre = idRecursoPadre;
}
public BigDecimal getBytes() {
	return bytes;
}
public void setBytes(BigDecimal bytes) {
	this.bytes = bytes;
}
public boolean isEsdir() {
	return esdir;
}
public void setEsdir(boolean esdir) {
	this.esdir = esdir;
}
public boolean isEslink() {
	return eslink;
}
public void setEslink(boolean eslink) {
	this.eslink = eslink;
}

public boolean isEstaborrado() {
	return estaborrado;
}
public void setEstaborrado(boolean estaborrado) {
	this.estaborrado = estaborrado;
}
public Timestamp getFechaModificacion() {
	return fechaModificacion;
}
public void setFechaModificacion(Timestamp fechaModificacion) {
	this.fechaModificacion = fechaModificacion;
}
public String getMimeType() {
	return mimeType;
}
public void setMimeType(String mimeType) {
	this.mimeType = mimeType;
}
public String getNombreRecurso() {
	return nombreRecurso;
}
public void setNombreRecurso(String nombreRecurso) {
	this.nombreRecurso = nombreRecurso;
}
public String getRutaVirtual() {
	return rutaVirtual;
}
public void setRutaVirtual(String rutaVirtual) {
	this.rutaVirtual = rutaVirtual;
}
public String getTamanio() {
	return tamanio;
}
public void setTamanio(String tamanio) {
	this.tamanio = tamanio;
}
public String getIcono() {
	return icono;
}
public void setIcono(String icono) {
	this.icono = icono;
}
public boolean isEspublic() {
	return espublic;
}
public void setEspublic(boolean espublic) {
	this.espublic = espublic;
}






}
