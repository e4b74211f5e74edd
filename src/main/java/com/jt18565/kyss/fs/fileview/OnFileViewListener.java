package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jt18565.kyss.FileViewActivity;

import java.io.File;

/**
 * Listener to be registered on a FileListView. Opens the pressed file in FileViewActivity.
 *
 */
public class OnFileViewListener implements AbstractFileListView.OnFileViewPressedListener {

    /**
     * Context
     */
    private Context context;

    /**
     * Constructor
     * @param context
     */
    public OnFileViewListener(Context context) {
        super();
        this.context = context;
    }

    /**
     * Default handle
     * @param lf File to be viewed on short press
     */
    public  void                    onFileViewPressed(File lf) {
        Intent lintent = makeIntent(context, lf);
        context.startActivity(lintent);
    }

    /**
     * Creates Intent with provided context
     * @param context Context
     * @param lf File
     * @return Intent
     */
    public static Intent makeIntent(Context context, File lf){
        Intent lintent = new Intent();
        // The explicit class targets FileViewActivity directly, so the action below only travels
        // as data for that activity to read.
        lintent.setClass(context, FileViewActivity.class);
        lintent.setAction("com.jt18565.kyss.intent.action.EDIT");
        Uri luri = Uri.fromFile(lf);
        lintent.setData(luri);
        return lintent;
    }

}
