/*
 * Holds the settings of one 1x1 widget as a serializable bean: label, file path, key and file code
 * page names, key phrase retention value and private password flag. Wdget_1x1_AppWidgetProvider
 * fills it from the stored widget properties and reads it to build the widget's views and edit
 * intent. retainPassword is a boxed Short and can stay null.
 */
package com.jt18565.kyss.widget;

import java.io.Serializable;

public class OneItemWidgetData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fileName;
	private String keyCodePage;
	private String fileCodePAge;
	private String widgetName;
	private Short retainPassword;
	private boolean privatePassword;

	public String getKeyCodePage() {
		return keyCodePage;
	}

	public void setKeyCodePage(final String keyCodePage) {
		this.keyCodePage = keyCodePage;
	}

	public String getFileCodePage() {
		return fileCodePAge;
	}

	public void setFileCodePage(final String fileCodePAge) {
		this.fileCodePAge = fileCodePAge;
	}

	public String getFileName()
	{
		return fileName;
	}
	
	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public String getWidgetName() {
		return widgetName;
	}

	public void setWidgetName(final String widgetName) {
		this.widgetName = widgetName;
	}

	public Short getRetainPassword() {
		return retainPassword;
	}

	public void setRetainPassword(final Short retainPassword) {
		this.retainPassword = retainPassword;
	}

	public boolean isPrivatePassword() {
		return privatePassword;
	}

	public void setPrivatePassword(final boolean privatePassword) {
		this.privatePassword = privatePassword;
	}
}
