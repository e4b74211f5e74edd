/*
 * A file list view for search results, backed by a FoundFilesBufferedListAdapterImpl that each of
 * its three constructors installs through init. Setting the current file, saving and restoring
 * state, and starting or stopping the file observer are all passed on to that adapter.
 */
package com.jt18565.kyss.fs.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.jt18565.kyss.fs.fileview.AbstractFileListView;

import java.io.File;

public class FoundFilesListView extends
		AbstractFileListView<FoundFilesBufferedListAdapterImpl> {

	public FoundFilesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FoundFilesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FoundFilesListView(Context context) {
		super(context);
		init(context);
	}
	
	@Override
	protected void init(Context context) {
		// The adapter is set first, so it is already in place when super.init runs.
		setAdapter(new FoundFilesBufferedListAdapterImpl(context));
		super.init(context);
	}
	
	@Override
	public void setCurrentFile(File currentFile) {
		getFileListAdapter().setCurrentFile(currentFile);
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// Only Bundle states carry adapter data, so other Parcelable states are restored by the
		// superclass alone.
		if(state != null && state instanceof Bundle) {
			getFileListAdapter().fromBundle((Bundle) state);
		}
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		// When the superclass returns null, no adapter state is saved and null is returned.
		if(bundle != null) {
			getFileListAdapter().toBundle(bundle);
		}
		
		return bundle;
	}

	public void stopFileObserver() {
		getFileListAdapter().stopFileObserver();
	}

	public void startFileObserver() {
		getFileListAdapter().startFileObserver();
	}
}
