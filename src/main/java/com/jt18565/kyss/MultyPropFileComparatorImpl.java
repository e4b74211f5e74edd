package com.jt18565.kyss;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import com.jt18565.kyss.KyssConstants.FoldersPlace;
import com.jt18565.kyss.KyssConstants.SortBy;

import util.jAdv.ComparableObjectChecker;
import util.jAdv.JAdv;

/**
 * Comparator of properties of files.
 */
public class MultyPropFileComparatorImpl implements Comparator<File> {

	/** Fields to compare. */
	protected List<Integer> fieldsToCompare = null;

	/** Whether to consider case while sorting names. */
	protected boolean caseSensitive = false;

	/** Ascending or descending flag. */
	protected int asc = 1;

	/** Folders place enum constant. */
	protected Integer foldersPlace = FoldersPlace.TOP;

	/**
	 * Creates new instance of comparator.
	 * 
	 * @param fieldsToCompare
	 *            fields to compare
	 * @param caseSensitive
	 *            whether to consider case while sorting names
	 * @param asc
	 *            ascending flag
	 * @param foldersPlace
	 *            folders place to compared to files
	 */
	public MultyPropFileComparatorImpl(List<Integer> fieldsToCompare, boolean caseSensitive, boolean asc,
			Integer foldersPlace) {
		this.fieldsToCompare = fieldsToCompare;
		this.caseSensitive = caseSensitive;
		this.asc = (asc ? 1 : -1);
		this.foldersPlace = foldersPlace;
	}

	/** @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
	public int compare(File one, File other) {
		int result = 0;
		// Folder placement is decided before any sort field and lies outside the asc
		// multiplication below, so descending order never moves folders. UNDEFINED matches neither
		// branch, which leaves folders mixed with files.
		if (foldersPlace.equals(FoldersPlace.TOP)) {
			result = JAdv.compareTo(one.isFile(), other.isFile());
		} else if (foldersPlace.equals(FoldersPlace.BOTTOM)) {
			result = JAdv.compareTo(one.isFile(), other.isFile()) * -1;
		}
		if (result == 0) {
			// Fields are tried in list order and the first non-zero result decides. An empty field
			// list makes the files equal.
			for (int prf = 0; prf < fieldsToCompare.size() && result == 0; ++prf) {
				Integer propField = fieldsToCompare.get(prf);
				if (propField.equals(SortBy.MODIFICATION)) {
					result = JAdv.compareTo(one.lastModified(), other.lastModified());
				} else if (propField.equals(SortBy.NAME)) {
					if (caseSensitive) {
						result = ComparableObjectChecker.compare(one.getName(), other.getName());
					} else {
						result = ComparableObjectChecker.check(one.getName(), other.getName());
						// NOTNULLS means the checker could not decide, names are compared then
						if (result == ComparableObjectChecker.NOTNULLS) {
							result = one.getName().compareToIgnoreCase(other.getName());
						}
					}
				} else if (propField.equals(SortBy.SIZE)) {
					result = JAdv.compareTo(one.length(), other.length());
				}
			}
			// Only the field comparison is reversed for descending order, never the folder
			// placement.
			result *= asc;
		}
		return result;
	}
}
