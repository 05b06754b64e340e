package py.com.personal.nube.util;

import java.io.File;

import py.com.personal.nube.wsclient.response.RespuestaRecurso;

/**
 * Wraps either a java.io.File or a RespuestaRecurso behind one set of file fields; any other type
 * leaves every field at its default (name, path and length null, directory false).
 */
public class FileWrapper<T> {

	private FileWrapper<T>[] files;

	private String mimeType;

	private boolean selected;
	private boolean directory = false;

	private Integer progress = 0;

	private T wrapped;

	private String name;
	private String path;
	private String absolutePath;
	private String parent;
	private Long lastModified;
	private Long length;
	private String icon;

	/**
	 * Fields are copied once here, so later changes to the wrapped object are not reflected except
	 * through getWrapped().
	 */
	public FileWrapper(T obj) {
		this.wrapped = obj;
		if (this.wrapped instanceof File) {
			this.name = ((File) this.wrapped).getName();
			this.path = ((File) this.wrapped).getPath();
			this.directory = ((File) this.wrapped).isDirectory();
			this.absolutePath = ((File) this.wrapped).getAbsolutePath();
			this.parent = ((File) this.wrapped).getParent();
			this.lastModified = ((File) this.wrapped).lastModified();
			this.length = ((File) this.wrapped).length();

			// Directories get no icon from the local branch, so getIcon() returns null for them.
			if(!((File) this.wrapped).isDirectory())
				this.icon = this.discoverIcon(((File) this.wrapped).getAbsolutePath());		//Guarda el icono adecuado (imagen que representa el tipo de archivo)

		} else if (this.wrapped instanceof RespuestaRecurso) {
			this.name = ((RespuestaRecurso) this.wrapped).getNombreRecurso();
			this.path = ((RespuestaRecurso) this.wrapped).getRutaVirtual();
			this.directory = ((RespuestaRecurso) this.wrapped).isEsdir();
			// When the server reports "default.png" the wrapped object is rewritten to
			// "_default.png" but this.icon is left null; only other icon names are copied.
			if(((RespuestaRecurso) this.wrapped).getIcono().equals("default.png"))
				((RespuestaRecurso) this.wrapped).setIcono("_default.png");
			else
				this.icon = ((RespuestaRecurso) this.wrapped).getIcono();
			// Throws NullPointerException if the resource has no modification date.
			this.lastModified = ((RespuestaRecurso) this.wrapped)
					.getFechaModificacion().getTime();
			// A null byte count leaves length null, and getSizeString() will then throw when it
			// unboxes it.
			if (((RespuestaRecurso) this.wrapped).getBytes() != null)
				this.length = ((RespuestaRecurso) this.wrapped).getBytes()
						.longValue();
		}

	}

	/**
	 * Analiza la extension del nombre del archivo para descubrir
	 * la versión en iconos que se ajusta a la misma
	 * @param fileName Es la ruta absoluta del archivo en el File System
	 * @return nombre del icono correspondiente a la extension
	 */
	private String discoverIcon(String fileName){
		String icon;
		// With no dot, lastIndexOf gives -1 and the whole path becomes the extension, e.g.
		// "/sdcard/notes" yields "/sdcard/notes" and falls through to "_default.png".
		int index = fileName.lastIndexOf(".");
		String extension = fileName.substring(index + 1);

		// Checks run top to bottom and the first match wins, so later branches for an already
		// tested extension are never reached.
		if(extension.equalsIgnoreCase("aiff")) {
			icon = "audio_aiff.png";
		} else if(extension.equalsIgnoreCase("mp3")) {
			icon = "audio_mp3.png";
		} else if(extension.equalsIgnoreCase("ram")) {
			icon = "audio_ram.png";
		} else if(extension.equalsIgnoreCase("wav")) {
			icon = "audio_wav.png";
		} else if(extension.equalsIgnoreCase("pdf")) {
			icon = "iconopdf.png";
		} else if(extension.equalsIgnoreCase("png")) {
			icon = "iconopng.png";
		} else if(extension.equalsIgnoreCase("rar")) {
			icon = "iconorar.png";
		} else if(extension.equalsIgnoreCase("txt")) {
			icon = "iconotxt.png";
		} else if(extension.equalsIgnoreCase("zip")) {
			icon = "iconozip.png";
		} else if(extension.equalsIgnoreCase("bmp")) {
			icon = "imagen_bmp.png";
		} else if(extension.equalsIgnoreCase("gif")) {
			icon = "imagen_gif.png";
		} else if(extension.equalsIgnoreCase("jpg")) {
			icon = "imagen_jpg.png";
		} else if(extension.equalsIgnoreCase("png")) {
			icon = "imagen_png.png";
		} else if(extension.equalsIgnoreCase("tiff")) {
			icon = "imagen_tiff.png";
		} else if(extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
			icon = "msexcel.png";
		} else if(extension.equalsIgnoreCase("")) {
			icon = "msoutlook.png";
		} else if(extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
			icon = "mspowerpoint";
		} else if(extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
			icon = "msword.png";
		} else if(extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("xhtml")) {
			icon = "text_html.png";
		} else if(extension.equalsIgnoreCase("txt")) {
			icon = "text_txt.png";
		} else if(extension.equalsIgnoreCase("avi")) {
			icon = "video_avi.png";
		} else if(extension.equalsIgnoreCase("mov")) {
			icon = "video_mov.png";
		} else if(extension.equalsIgnoreCase("mpeg")) {
			icon = "video_mpeg.png";
		} else {
			icon = "_default.png";
		}

		return icon;
	}

	/**
	 * @return the wrapped
	 */
	public T getWrapped() {
		return this.wrapped;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * @return the isDir
	 */
	public boolean isDirectory() {
		return this.directory;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return this.mimeType;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return this.selected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * @return an array containing all subdirs or files in the dir. If this file
	 *         object does not point to a directory, null is returned.
	 *
	 */
	@SuppressWarnings("unchecked")
	public FileWrapper<T>[] listFiles() {
		// The child list is built once and cached; later changes on disk are not seen.
		if (this.files != null)
			return this.files;

		if (this.wrapped instanceof File) {
			File[] fs = ((File) this.wrapped).listFiles();
			// File.listFiles() returns null for non-directories or on I/O error, so null is
			// returned and nothing is cached, meaning the next call retries.
			if (fs == null)
				return this.files;
			this.files = new FileWrapper[fs.length];
			for (int index = 0; index < fs.length; index++) {
				// The unchecked cast is only sound when T is File; children always wrap File
				// objects.
				this.files[index] = new FileWrapper<T>((T) fs[index]);
			}
			return this.files;
		}

		return this.files;
	}

	/**
	 * @return the parent
	 */
	public String getParent() {
		return this.parent;
	}

	/**
	 * @param absolutePath
	 *            the absolutePath to set
	 */
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	/**
	 * @return the absolutePath
	 */
	public String getAbsolutePath() {
		return this.absolutePath;
	}

	/**
	 * @return the lastModified
	 */
	public Long lastModified() {
		return this.lastModified;
	}

	/**
	 * @return the length
	 */
	public Long length() {
		return this.length;
	}

	/**
	 * @return the progress
	 */
	public Integer getProgress() {
		return this.progress;
	}

	/**
	 * @param progress
	 *            the progress to set
	 */
	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	/**
	 * Integer division truncates: 1,572,864 bytes gives 1536 KB, then 1 MB, since the value is a
	 * Long and holds no fractional part.
	 */
	public String getSizeString() {
		Long size = this.length() / 1024;
		String unit = " KB";
		if (size >= 1024) {
			size = size / 1024;
			unit = " MB";
		}
		String sizeString = size.toString();
		// A Long string never contains a dot, so this trim step never changes the text.
		int dot = sizeString.lastIndexOf(".");
		if (dot >= 0)
			sizeString = sizeString.substring(0, dot + 2);
		return sizeString + unit;
	}

	/**
	 * @return the icon
	 */
	public String getIcon() {
		return icon;
	}

}
