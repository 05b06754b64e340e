/*
 * Orders file wrappers alphabetically by name, ignoring case, through String.compareToIgnoreCase.
 */
package py.com.personal.nube.util;

import java.util.Comparator;

public class FileWrapperNameComparator implements Comparator<FileWrapper<?>>{

	@Override
	public int compare(FileWrapper<?> lhs, FileWrapper<?> rhs) {
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}

}
