/*
 * List adapter that renders FileWrapper items as rows of name, info line, icon and selection
 * checkbox, reusing recycled rows through a FileViewHolder kept in each row's tag. Directories get
 * a folder icon and no visible checkbox. Other files show the checkbox only while checkable is
 * set, with an icon chosen from the file's icon name. clear and addAll edit the backing list
 * directly and leave refreshing the view to the caller.
 */
package py.com.personal.nube.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import py.com.personal.nube.R;

public class FileArrayAdapter extends ArrayAdapter<FileWrapper> {

	private List<FileWrapper> fileList;
	private LayoutInflater inflater;
	private boolean checkable;
	private SimpleDateFormat sdf;

	public FileArrayAdapter(Context context, int textViewResourceId, List<FileWrapper> fileList, boolean checkable) {
		super(context, R.layout.filebrowser_row, R.id.fileNameTextView, fileList);
		this.fileList = fileList;
		inflater = LayoutInflater.from(context);
		// kk is the 1-24 hour field, so a time just after midnight prints as 24:05 rather than
		// 00:05.
		sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm");
		this.checkable = checkable;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileWrapper file = getItem(position);

		FileViewHolder fileViewHolder;

		// Only a fresh row is inflated and styled; recycled rows reuse the holder's views and skip
		// the findViewById lookups.
		if (convertView == null) {
			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Platform-Regular.otf");
			convertView = inflater.inflate(R.layout.filebrowser_row, null);
			TextView fileNameTextView = (TextView) convertView.findViewById(R.id.fileNameTextView);
			TextView infoTextView = (TextView) convertView.findViewById(R.id.infoTextView);
			CheckBox selectedCheckBox = (CheckBox) convertView.findViewById(R.id.selectedCheckBox);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

			fileNameTextView.setTypeface(tf);
			infoTextView.setTypeface(tf);
			selectedCheckBox.setTypeface(tf);

			fileViewHolder = new FileViewHolder(fileNameTextView, infoTextView, selectedCheckBox, icon);
			convertView.setTag(fileViewHolder);
		} else {
			fileViewHolder = (FileViewHolder) convertView.getTag();
		}

		// A null item leaves a recycled row showing its previous contents.
		if (file != null) {
			fileViewHolder.getName().setText(file.getName());
			if (file.isDirectory()) {
				// INVISIBLE rather than GONE keeps the space the checkbox occupies in the row.
				fileViewHolder.getSelected().setVisibility(View.INVISIBLE);
				fileViewHolder.getInfo().setText("Actualizado al " + sdf.format(file.lastModified()));
				fileViewHolder.getIcon().setImageResource(R.drawable.directorio);
			} else {
				if (checkable)
					fileViewHolder.getSelected().setVisibility(View.VISIBLE);
				else
					fileViewHolder.getSelected().setVisibility(View.INVISIBLE);

				// Checked state and tag are set on every bind because a recycled checkbox still
				// holds the previous item's values; the tag lets code holding the checkbox reach
				// its FileWrapper.
				fileViewHolder.getSelected().setChecked(file.isSelected());
				fileViewHolder.getSelected().setTag(file);
				fileViewHolder.getIcon().invalidate();
				fileViewHolder.getIcon().setImageDrawable(discoverIcon(file.getIcon()));
				fileViewHolder.getInfo().setText(
						"Actualizado al " + sdf.format(file.lastModified()) + " - " + file.getSizeString());
			}

		}

		return convertView;
	}

	/**
	 * Maps an icon name to a drawable in this app's package by dropping the text from the last dot
	 * on: pdf.png becomes pdf, looked up as <package>:drawable/pdf. A null or empty name, or a
	 * name with no such resource (getIdentifier returns 0), falls back to _default.
	 */
	private Drawable discoverIcon(String iconName) {
		Resources res = getContext().getResources();
		Drawable image;
		if (iconName != null && iconName.length() >= 1) {
			String s;
			if (iconName.contains("."))
				s = iconName.substring(0, iconName.lastIndexOf("."));
			else
				s = iconName;
			String packageName = getContext().getPackageName();
			String d = packageName + ":drawable/" + s;
			int id = res.getIdentifier(d, null, null);
			if (id != 0) {
				image = res.getDrawable(id);
			} else {
				image = res.getDrawable(R.drawable._default);
			}
		} else {
			image = res.getDrawable(R.drawable._default);
		}

		return image;
	}

	/**
	 * Empties the backing list without calling notifyDataSetChanged, so the caller must do that
	 * for the view to update.
	 */
	public void clear() {
		fileList.clear();
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	/**
	 * Appends in iteration order, duplicates included, again without notifying the view.
	 */
	public void addAll(Collection<? extends FileWrapper> param) {
		for (FileWrapper f : param) {
			fileList.add(f);
		}
	}

	public List<FileWrapper> getFileList() {
		return fileList;
	}

	protected static class FileViewHolder {

		TextView name;
		CheckBox selected;
		TextView info;
		ImageView icon;

		public FileViewHolder(TextView name, TextView info, CheckBox selected, ImageView icon) {
			this.name = name;
			this.selected = selected;
			this.info = info;
			this.icon = icon;
		}

		public TextView getName() {
			return name;
		}

		public void setName(TextView name) {
			this.name = name;
		}

		public CheckBox getSelected() {
			return selected;
		}

		public void setSelected(CheckBox selected) {
			this.selected = selected;
		}

		public TextView getInfo() {
			return info;
		}

		public void setInfo(TextView info) {
			this.info = info;
		}

		public ImageView getIcon() {
			return icon;
		}

		public void setIcon(ImageView icon) {
			this.icon = icon;
		}

	}

}
