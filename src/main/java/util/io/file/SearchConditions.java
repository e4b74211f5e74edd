/*
 * Holds the criteria for a file search: a name pattern with a case flag, a modification-time
 * window, two size bounds, a start directory with a subdirectory flag, and a lastDirPassedBy slot.
 * A null object-typed criterion means unset, and toString leaves it out. Getters and setters for
 * the pattern, time, size and lastDirPassedBy fields are synchronized on the instance, while those
 * for startDir, lookInSubdirs and caseSensitive are not. clone copies field references, so both
 * copies share the same Timestamp and File objects.
 */
package util.io.file;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;

public class SearchConditions implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private String fileNamePattern;
	private Timestamp modifiedFrom;
	private Timestamp modifiedTo;
	private Long noLessThen;
	private Long noLongerThen;
	private File startDir;
	private boolean lookInSubdirs = true;
	private boolean caseSensitive = false;
	
	/**
	 * Starts null and is read and written only under the instance lock, through its synchronized
	 * getter and setter.
	 */
	private File lastDirPassedBy = null;
	
	synchronized public String getFileNamePattern() {
		return fileNamePattern;
	}
	synchronized public void setFileNamePattern(String fileNamePattern) {
		this.fileNamePattern = fileNamePattern;
	}
	synchronized public Timestamp getModifiedFrom() {
		return modifiedFrom;
	}
	
	synchronized public void setModifiedFrom(Timestamp modifiedFrom) {
		this.modifiedFrom = modifiedFrom;
	}
	
	synchronized public Timestamp getModifiedTo() {
		return modifiedTo;
	}
	
	synchronized public void setModifiedTo(Timestamp modifiedTo) {
		this.modifiedTo = modifiedTo;
	}
	
	synchronized public Long getNoLessThen() {
		return noLessThen;
	}
	
	synchronized public void setNoLessThen(Long noLessThen) {
		this.noLessThen = noLessThen;
	}
	
	synchronized public Long getNoLongerThen() {
		return noLongerThen;
	}
	
	synchronized public void setNoLongerThen(Long noLongerThen) {
		this.noLongerThen = noLongerThen;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Object.clone copies field references only, so calling setTime on a Timestamp obtained from
	 * the copy also changes the original's window.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public File getStartDir() {
		return startDir;
	}
	public void setStartDir(File startDir) {
		this.startDir = startDir;
	}
	public boolean isLookInSubdirs() {
		return lookInSubdirs;
	}
	public void setLookInSubdirs(boolean lookInSubdirs) {
		this.lookInSubdirs = lookInSubdirs;
	}
	
	synchronized public File getLastDirPassedBy() {
		return lastDirPassedBy;
	}
	
	synchronized public void setLastDirPassedBy(File lastDirPassedBy) {
		this.lastDirPassedBy = lastDirPassedBy;
	}
	
	/**
	 * Emits an entry only for each non-null criterion; caseSensitive appears only beside a pattern
	 * and lookInSubdirs only beside startDir.
	 */
	public String toString()
	{
		StringBuilder lsb = new StringBuilder();
		if(fileNamePattern != null){
			lsb.append("fileNamePattern: ").append('\"').append(fileNamePattern).append('\"');
			lsb.append(", caseSensitive: ").append(caseSensitive);
		}
		if(modifiedFrom != null){
			// A separator is added only when something precedes it, so the text never starts with
			// a comma.
			if(lsb.length()>0){lsb.append(", ");}
			lsb.append("modifiedFrom: ").append(modifiedFrom);
		}
		if(modifiedTo != null){
			if(lsb.length()>0){lsb.append(", ");}
			lsb.append("modifiedTo: ").append(modifiedTo);
		}
		if(noLessThen != null){
			if(lsb.length()>0){lsb.append(", ");}
			lsb.append("noLessThen: ").append(noLessThen);
		}
		if(noLongerThen != null){
			if(lsb.length()>0){lsb.append(", ");}
			lsb.append("noLongerThen: ").append(noLongerThen);
		}
		if(startDir != null){
			if(lsb.length()>0){lsb.append(", ");}
			lsb.append("startDir: ").append('\"').append(startDir).append('\"');
			lsb.append(", lookInSubdirs: ").append(lookInSubdirs);
		}
		// The prefix is inserted after the body is built: '{' first, then the class name before
		// it, giving for example util.io.file.SearchConditions{noLessThen: 10}; with no criteria
		// set the result is the class name followed by {}.
		lsb.insert(0, '{').insert(0, this.getClass().getName()).append('}');
		return lsb.toString();
	}
}
