/*
 * Opens FileBrowserActivity for a file picked in the found-files list, with two boolean extras set
 * on the intent.
 */
package com.jt18565.kyss.fs.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jt18565.kyss.FileBrowserActivity;
import com.jt18565.kyss.fs.fileview.AbstractFileListView;

import java.io.File;

public class OnGoToFileFolderListener implements
		AbstractFileListView.OnGoToFileFolderPressedListener {
	private Context context;

	public OnGoToFileFolderListener(Context context) {
		this.context = context;
	}

	@Override
	public void onGoToFileFolderPressed(File fileToGoTo) {
		// The explicit activity class sends this intent only to FileBrowserActivity, with the
		// chosen file's URI as its data and ACTION_SEARCH as its action.
		Intent intent = new Intent(Intent.ACTION_SEARCH, Uri.fromFile(fileToGoTo), context, FileBrowserActivity.class);
		intent.putExtra("com.jt18565.kyss.ProvideGoingBack", true);
		intent.putExtra("com.jt18565.kyss.HideFindMenuItem", true);
		context.startActivity(intent);
	}

}
