package py.com.personal.nube.util;

import java.util.Comparator;

/**
 * Sorts directories before files; entries of the same kind compare equal, so a stable sort keeps
 * their prior order.
 */
public class FileWrapperIsDirComparator implements Comparator<FileWrapper<?>>{
	/**
		returns a negative integer if this represents a directory and other does not
		returns 0 if this file is a directory and other is a directory or if my file is not a directory and other isn't either
		returns a positive integer in case this does not represent a directory but other does
 **/
@Override
public int compare(FileWrapper<?> lhs, FileWrapper<?> rhs) {
	if(lhs.isDirectory() && !rhs.isDirectory())
		return -1;
	else if((lhs.isDirectory() && rhs.isDirectory()) || (!lhs.isDirectory() && !rhs.isDirectory()))
		return 0;
	else 
		return 1;
}



}
