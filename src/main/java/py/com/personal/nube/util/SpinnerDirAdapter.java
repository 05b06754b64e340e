/*
 * Lists folder resources in a Spinner: the base ArrayAdapter inflates the stock single-line rows,
 * then both the closed row and the dropdown rows get their text replaced by the resource's virtual
 * path, while getItem still returns the RespuestaRecurso itself.
 */
package py.com.personal.nube.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import py.com.personal.nube.wsclient.response.RespuestaRecurso;

/**
 * Spinner adapter over folders: each item is the resource itself, and its row shows the folder's
 * virtual path.
 */
public class SpinnerDirAdapter extends ArrayAdapter<RespuestaRecurso> {

	public SpinnerDirAdapter(List<RespuestaRecurso> dirs, Context context) {
		super(context, android.R.layout.simple_spinner_item, dirs);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return showPath(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return showPath(position, super.getDropDownView(position, convertView, parent));
	}

	/**
	 * Relies on the stock layouts' root view being a TextView, and overwrites the text that
	 * ArrayAdapter set from the item's toString.
	 */
	private View showPath(int position, View row) {
		((TextView) row).setText(getItem(position).getRutaVirtual());
		return row;
	}

}
