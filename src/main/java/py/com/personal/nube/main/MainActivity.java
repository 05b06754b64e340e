/*
 * Home menu whose buttons open the remote file browser or the image loader. The line number
 * arrives as the lineNumber extra of the starting Intent and is forwarded unchanged to
 * RemoteFileBrowserActivity.
 */
package py.com.personal.nube.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import py.com.personal.nube.R;
import py.com.personal.nube.sources.LoadImageActivity;

public class MainActivity extends Activity {

	private Button remoteButton;
	private Button cameraButton;
	private Button accountButton;
	private String lineNumber = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		remoteButton = (Button) findViewById(R.id.explore_remote_button);
		remoteButton.setOnClickListener(getRemoteButtonListener());

		cameraButton = (Button) findViewById(R.id.camera_button);
		cameraButton.setOnClickListener(getCameraButtonListener());

		accountButton = (Button) findViewById(R.id.accountEdit_button);
		accountButton.setOnClickListener(getAccountButtonListener());

		// The starting Intent must carry extras, because getExtras() is dereferenced directly; a
		// missing lineNumber key leaves the field null, and null is then forwarded.
		lineNumber = getIntent().getExtras().getString("lineNumber");
	}

	private View.OnClickListener getRemoteButtonListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), RemoteFileBrowserActivity.class);
				// Forwarded under the same key so the browser receives what this screen was given.
				intent.putExtra("lineNumber", lineNumber);
				startActivity(intent);
			}
		};
		return listener;
	}

	private View.OnClickListener getCameraButtonListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), LoadImageActivity.class));
			}
		};
		return listener;
	}

	private View.OnClickListener getAccountButtonListener() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				return;
			}
		};
		return listener;
	}

}
