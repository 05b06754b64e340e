/*
 * Persists account details, the session token and a few loose strings in one private
 * SharedPreferences file, and reads them back. saveInfo writes each RespuestaInfo field under its
 * own key and getInfo rebuilds a new RespuestaInfo from the same keys, so the two key lists must
 * stay in step. Every save goes through one shared editor and ends with a synchronous commit.
 */
package py.com.personal.nube.main;

import android.content.Context;
import android.content.SharedPreferences;

import py.com.personal.nube.wsclient.response.RespuestaInfo;

public class AppPreferences {
	private static final String APP_SHARED_PREFS = "py.com.personal.preferences";
	private SharedPreferences appSharedPrefs;
	/**
	 * Created once in the constructor and reused by every save method; each one commits right
	 * after its puts, so no pending edits carry over between calls.
	 */
	private SharedPreferences.Editor prefsEditor;

	public AppPreferences(Context context) {
		appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS,
				Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
	}

	public void saveInfo(RespuestaInfo info) {
		prefsEditor.putString("email", info.getEmail());
		prefsEditor.putLong("idCuenta", info.getIdCuenta());
		prefsEditor.putLong("idPlan", info.getIdPlan());
		prefsEditor.putLong("idRecurso", info.getIdRecurso());
		prefsEditor.putString("nickname", info.getNickname());
		prefsEditor.putString("nombreCompleto", info.getNombreCompleto());
		prefsEditor.putString("numeroMovil", info.getNumeroMovil());
		prefsEditor.putString("plan", info.getPlan());
		prefsEditor.putLong("tamMaxArchivo", info.getTamMaxArchivo());
		prefsEditor.putLong("tamNormal", info.getTamNormal());
		prefsEditor.putLong("tamPlan", info.getTamPlan());
		prefsEditor.putLong("tamShared", info.getTamShared());
		prefsEditor.commit();
	}

	/**
	 * Values never saved come back as empty strings and zero, so a caller cannot tell a missing
	 * account from one with blank fields; FileUploadActivity builds its upload client and its line
	 * number from this result.
	 */
	public RespuestaInfo getInfo() {
		RespuestaInfo info = new RespuestaInfo();
		info.setEmail(appSharedPrefs.getString("email", ""));
		info.setIdCuenta(appSharedPrefs.getLong("idCuenta", 0));
		info.setIdPlan(appSharedPrefs.getLong("idPlan", 0));
		info.setIdRecurso(appSharedPrefs.getLong("idRecurso", 0));
		info.setNickname(appSharedPrefs.getString("nickname", ""));
		info.setNombreCompleto(appSharedPrefs.getString("nombreCompleto", ""));
		info.setNumeroMovil(appSharedPrefs.getString("numeroMovil", ""));
		info.setPlan(appSharedPrefs.getString("plan", ""));
		info.setTamMaxArchivo(appSharedPrefs.getLong("tamMaxArchivo", 0));
		info.setTamNormal(appSharedPrefs.getLong("tamNormal", 0));
		info.setTamPlan(appSharedPrefs.getLong("tamPlan", 0));
		info.setTamShared(appSharedPrefs.getLong("tamShared", 0));
		return info;
	}

	/**
	 * Stored under phone_number, a key separate from the numeroMovil written by saveInfo.
	 */
	public String getPhoneNumber() {
		return appSharedPrefs.getString("phone_number", "");
	}

	public void savePhoneNumber(String _phoneNumber) {
		prefsEditor.putString("phone_number", _phoneNumber);
		prefsEditor.commit();
	}

	public String getSessionToken() {
		return appSharedPrefs.getString("token", "");
	}

	public void saveSessionToken(String _token) {
		prefsEditor.putString("token", _token);
		prefsEditor.commit();
	}

	public void savePuestoId(String _puestoId) {
		prefsEditor.putString("puesto_id", _puestoId);
		prefsEditor.commit();
	}

	public String getPuestoId() {
		return appSharedPrefs.getString("puesto_id", "");
	}

	public void saveUser(String _user) {
		prefsEditor.putString("user", _user);
		prefsEditor.commit();
	}

	public String getUser() {
		return appSharedPrefs.getString("user", "");
	}
}
