/*
 * Starts the camera as soon as the activity is created, asking it to write a new timestamped JPEG
 * under nubePersonal on external storage. On a successful result it passes that one path to
 * FileUploadActivity, with the account's root folder as the target. The photo field carries the
 * chosen file from onCreate to onActivityResult.
 */
package py.com.personal.nube.sources;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import py.com.personal.nube.main.AppPreferences;
import py.com.personal.nube.main.FileUploadActivity;

/**
 * Asks the camera app for a photo, saved in the temp folder, and uploads it to the account's root.
 */
public class LoadImageActivity extends Activity {

	/**
	 * Request code that onActivityResult matches, so a result for any other request only closes
	 * the activity.
	 */
	private static final int TAKE_PICTURE = 1;
	private File photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File tempDir = new File(Environment.getExternalStorageDirectory(), "nubePersonal");
		// Creates the folder on first use; when it already exists from an earlier photo, the call
		// changes nothing.
		tempDir.mkdirs();
		// The millisecond timestamp keeps each capture's name distinct, giving foto_<millis>.jpg.
		photo = new File(tempDir, "foto_" + System.currentTimeMillis() + ".jpg");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
			Intent upload = new Intent(getApplicationContext(), FileUploadActivity.class);
			upload.putExtra("filePaths", new String[] { photo.getAbsolutePath() });
			upload.putExtra("targetResourceId", new AppPreferences(getApplicationContext()).getInfo().getIdRecurso());
			startActivity(upload);
		}
		// Reached on cancel and on failure too, so the activity never stays open once the camera
		// returns.
		finish();
	}

}
