/*
 * Comparator that sorts directories ahead of other files and treats two entries of the same kind
 * as equal, so a stable sort keeps their existing relative order.
 */
package py.com.personal.nube.util;

import java.io.File;
import java.util.Comparator;

public class FileIsDirComparator implements Comparator<File> {

	public FileIsDirComparator() {
		super();
	}

	@Override
	public int compare(File object1, File object2) {
		if (!object1.isDirectory() && object2.isDirectory())
			return 1;
		if (object1.isDirectory() && !object2.isDirectory())
			return -1;
		return 0;
	}

}
