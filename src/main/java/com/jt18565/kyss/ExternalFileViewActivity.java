/*
 * Opens a file view as its parent does, and on Lollipop and later labels the recents task with the
 * file's name, an encrypted-text icon and a green color.
 */
package com.jt18565.kyss;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.jt18565.aAdv.util.media.MedAdv;

public class ExternalFileViewActivity extends FileViewActivity {

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setTaskDescription exists only from Lollipop on; with no file the task keeps its default
		// look.
		if ((getFile() != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			final Bitmap icon = MedAdv.drawableToBitmap(getResources().getDrawable(
					R.drawable.ic_encrypted_txt_file));
			setTaskDescription(new ActivityManager.TaskDescription(getFile().getName(), icon, Color.rgb(0, 200, 75)));
		}
	}

}
