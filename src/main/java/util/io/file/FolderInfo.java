/*
 * Holds mutable tallies of a size total and counts of files, folders, unique folders and other
 * entries, printed together by toString.
 */
package util.io.file;

public class FolderInfo {
	public long size = 0;
	public int numberOfFiles = 0;
	public int numberOfFolders = 0;
	public int numberOfUniqueFolders = 0;
	public int numberOfSomethingElse = 0;
	
	public String toString(){
		return "size = "+size+
				", files = "+numberOfFiles+
				", folders = "+numberOfFolders+
				", uniqueFolders = "+numberOfUniqueFolders+
				", somethingElse = "+numberOfSomethingElse;
	}
}
