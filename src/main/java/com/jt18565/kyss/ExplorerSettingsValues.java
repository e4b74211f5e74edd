/*
 * Holds the file explorer's display and selection settings, starting from each setting's default
 * and then overwritten by read from the KYSS.properties store. read loads each value in its own
 * try block, so one failing setting is logged and keeps its current value while the rest still
 * load. Single selection is taken only when the launching intent is a get-content or pick request.
 * An explicit intent extra then wins over the stored setting. readValues builds an instance with
 * defaults and reads it in one call.
 */
package com.jt18565.kyss;

import android.app.Activity;

import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.log.Log;

import util.jAdv.JAdv;

public class ExplorerSettingsValues {

	private Boolean showHiddenFiles;
	private UniqueIntList sortBy;
	private Boolean sortCaseSensitive;
	private Boolean sortAsc;
	private Integer foldersPlace;

	private Boolean singleSelection;
	private Boolean openOnTouch;

	public ExplorerSettingsValues() {
		showHiddenFiles = KyssConstants.SETTING_SHOW_HIDDEN_FILES.getDefaultValue();
		// Sort order starts from a list holding just the name key.
		sortBy = new UniqueIntList(KyssConstants.SortBy.NAME);
		sortCaseSensitive = KyssConstants.SETTING_SORT_CASE_SENSITIVE.getDefaultValue();
		sortAsc = KyssConstants.SETTING_SORT_ASCENDING.getDefaultValue();
		foldersPlace = KyssConstants.SETTING_FOLDERS_PLACE.getDefaultValue();

		// Stays false unless read finds a get-content or pick intent.
		singleSelection = false;
		openOnTouch = KyssConstants.SETTING_OPEN_ON_TOUCH.getDefaultValue();
	}

	public Boolean getShowHiddenFiles() {
		return showHiddenFiles;
	}

	public void setShowHiddenFiles(Boolean showHiddenFiles) {
		this.showHiddenFiles = showHiddenFiles;
	}

	public UniqueIntList getSortBy() {
		return sortBy;
	}

	public void setSortBy(UniqueIntList sortBy) {
		this.sortBy = sortBy;
	}

	public Boolean getSortAsc() {
		return sortAsc;
	}

	public void setSortAsc(final Boolean sortAsc) {
		this.sortAsc = sortAsc;
	}

	public Integer getFoldersPlace() {
		return foldersPlace;
	}

	public void setFoldersPlace(Integer foldersPlace) {
		this.foldersPlace = foldersPlace;
	}

	public void read(Activity activity) {
		try {
			// The current field value goes in as the last argument, so each read starts from the
			// default set in the constructor.
			showHiddenFiles = PropertiesProvider.getValue(activity, "KYSS.properties",
					KyssConstants.SETTING_SHOW_HIDDEN_FILES, showHiddenFiles);
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "SettingsValues read", e);
		}
		try {
			sortBy = PropertiesProvider.getValue(activity, "KYSS.properties",
					KyssConstants.SETTING_SORT_BY, sortBy);
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "SettingsValues read", e);
		}
		try {
			sortCaseSensitive = PropertiesProvider.getValue(activity, "KYSS.properties",
					KyssConstants.SETTING_SORT_CASE_SENSITIVE, sortCaseSensitive);
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "SettingsValues read", e);
		}
		try {
			sortAsc = PropertiesProvider.getValue(activity, "KYSS.properties",
					KyssConstants.SETTING_SORT_ASCENDING, sortAsc);
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "SettingsValues read", e);
		}
		try {
			foldersPlace = PropertiesProvider.getValue(activity, "KYSS.properties",
					KyssConstants.SETTING_FOLDERS_PLACE, foldersPlace);
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "SettingsValues read", e);
		}

		try {
			// For any other intent action singleSelection keeps its value, which is false right
			// after construction.
			if (JAdv.equals(activity.getIntent().getAction(), "android.intent.action.GET_CONTENT")
					|| JAdv.equals(activity.getIntent().getAction(), "android.intent.action.PICK")) {
				// An extra supplied by the caller takes priority over the stored setting.
				if (activity.getIntent().hasExtra("com.jt18565.kyss.SingleFileSelection")) {
					singleSelection = activity.getIntent().getBooleanExtra(
							"com.jt18565.kyss.SingleFileSelection", false);
				} else {
					// The setting's default is loaded first so that it is the value handed to the
					// stored lookup.
					singleSelection = KyssConstants.SETTING_SINGLE_FILE_SELECTION.getDefaultValue();
					singleSelection = PropertiesProvider.getValue(activity, "KYSS.properties",
							KyssConstants.SETTING_SINGLE_FILE_SELECTION, singleSelection);
				}

			}
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "SettingsValues read", e);
		}
		try {
			openOnTouch = PropertiesProvider.getValue(activity, "KYSS.properties",
					KyssConstants.SETTING_OPEN_ON_TOUCH, openOnTouch);
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "SettingsValues read", e);
		}
	}

	public static ExplorerSettingsValues readValues(Activity activity) {
		// Defaults must be in place before read, since read passes each field's current value into
		// its lookup.
		ExplorerSettingsValues values = new ExplorerSettingsValues();
		values.read(activity);
		return values;
	}

	public Boolean getSingleSelection() {
		return singleSelection;
	}

	public void setSingleSelection(Boolean singleSelection) {
		this.singleSelection = singleSelection;
	}

	public Boolean getOpenOnTouch() {
		return openOnTouch;
	}

	public void setOpenOnTouch(Boolean openOnTouch) {
		this.openOnTouch = openOnTouch;
	}

	public Boolean getSortCaseSensitive() {
		return sortCaseSensitive;
	}

	public void setSortCaseSensitive(Boolean sortCaseSensitive) {
		this.sortCaseSensitive = sortCaseSensitive;
	}

}
