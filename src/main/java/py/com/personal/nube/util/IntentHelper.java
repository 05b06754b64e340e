package py.com.personal.nube.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Clase Utilitaria para activar otras Intents
 */
public class IntentHelper {

	/**
	 * Crea un Intent para abrir un archivo
	 * de acuerdo a su extension
	 * @param file: archivo a abrir
	 * @param activity: actividad desde donde se invoca
	 */
	public static void openFile(File file, Activity activity){

		// A null file only shows a toast; no activity is started.
		if (file == null){
			Toast.makeText(activity.getApplicationContext()
					, "No se puede mostrar el archivo."
					, Toast.LENGTH_SHORT).show();
		} else {

			String filename = file.getPath();
			//Suponemos que el nombre de los archivos es properExt.extension
			String ext = filename.substring(filename.lastIndexOf(".") + 1);
			ext = ext.toLowerCase();
			String mime = "*/*"; //Ultimo recurso
			Intent intent = new Intent();

			//Imágenes
			if(ext.contains("jpg") || ext.contains("png")){
				mime = "image/*";
			}
			//Audio
			else if(ext.contains("wav") || ext.contains("ogg") || ext.contains("mp3") ){
				mime = "audio/*";
			}
			//Video
			else if(ext.contains("mp4")){
				mime = "video/*";
			}

			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + filename), mime);
			// Throws ActivityNotFoundException if no installed app handles the file type.
			activity.startActivity(intent);

		}
	}

	/**
	 * Crea un intent para enviar el reporte de un NullPointerException
	 * o cualquier otra Exception a la direccion de soporte
	 * Utiliza la intent para enviar un mail
	 */
	public static void sendException(Exception ex, Activity activity){

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The full stack trace becomes the mail body, so it is captured before the intent is
		// built.
		ex.printStackTrace(pw);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reportes@app.example"});
		// The subject holds the message text and reads "null" when the exception has none.
		intent.putExtra(Intent.EXTRA_SUBJECT, "Nube Android - " + ex.getLocalizedMessage());
		intent.putExtra(Intent.EXTRA_TEXT, sw.toString());

		activity.startActivity(Intent.createChooser(intent, "Seleccione una aplicación para enviar."));

	}

}
