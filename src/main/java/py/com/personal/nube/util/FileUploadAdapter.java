/*
 * List adapter that shows upload rows of FileWrapper<File> items: name, size text, a progress bar
 * and a percentage label. Rows are recycled through an UploadViewHolder kept in the row's tag, so
 * only new rows are inflated and given the custom typeface. clear and addAll work on the backing
 * list directly and do not notify the view.
 */
package py.com.personal.nube.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import py.com.personal.nube.R;

public class FileUploadAdapter extends ArrayAdapter<FileWrapper<File>> {

	private List<FileWrapper<File>> fileList;
	private LayoutInflater inflater;
	private SimpleDateFormat sdf;

	public FileUploadAdapter(Context context, int textViewResourceId, List<FileWrapper<File>> fileList) {
		super(context, R.layout.fileupload_row, R.id.fileNameTextView, fileList);
		this.fileList = fileList;
		inflater = LayoutInflater.from(context);
		sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileWrapper<File> file = getItem(position);

		UploadViewHolder holder;

		// Inflation, view lookups and typeface loading happen only here, once per new row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fileupload_row, null);
			TextView fileName_TextView = (TextView) convertView.findViewById(R.id.fileName_TextView);
			TextView totalSize_TextView = (TextView) convertView.findViewById(R.id.totalSize_TextView);
			TextView totalUploaded_textView = (TextView) convertView.findViewById(R.id.totalUploaded_textView);
			ProgressBar upload_progressBar = (ProgressBar) convertView.findViewById(R.id.upload_progressBar);

			Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Platform-Regular.otf");
			fileName_TextView.setTypeface(tf);
			totalSize_TextView.setTypeface(tf);
			totalUploaded_textView.setTypeface(tf);

			holder = new UploadViewHolder(fileName_TextView, totalSize_TextView, totalUploaded_textView,
					upload_progressBar);
			convertView.setTag(holder);
		} else {
			holder = (UploadViewHolder) convertView.getTag();
		}

		// A null item leaves a recycled row showing the previous file's values.
		if (file != null) {
			holder.name.setText(file.getName());
			holder.size.setText(file.getSizeString());
			// intValue() drops any fraction for the bar, while the label uses the value's full
			// string form followed by a percent sign.
			holder.progress.setProgress(file.getProgress().intValue());
			holder.uploaded.setText(file.getProgress() + " %");
		}

		return convertView;
	}

	/**
	 * The caller must call notifyDataSetChanged after this or after addAll for the list to redraw.
	 */
	public void clear() {
		fileList.clear();
	}

	public void addAll(Collection<? extends FileWrapper<File>> param) {
		for (FileWrapper<File> f : param) {
			fileList.add(f);
		}
	}

	public List<FileWrapper<File>> getFileList() {
		return fileList;
	}

	protected static class UploadViewHolder {

		TextView name;
		TextView size;
		TextView uploaded;
		ProgressBar progress;

		public UploadViewHolder(TextView name, TextView size, TextView uploaded, ProgressBar progress) {
			this.name = name;
			this.size = size;
			this.uploaded = uploaded;
			this.progress = progress;
		}

	}

}
