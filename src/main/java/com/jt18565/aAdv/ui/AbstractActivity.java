/*
 * Base Activity that records user interaction in LastUIAccessTimeHolder on every resume and every
 * options or context menu selection. It also tracks lifecycle flags for subclasses.
 */
package com.jt18565.aAdv.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * General Activity. Adds support for last UI access holding.
 *
 */
abstract public class AbstractActivity extends Activity {

    /**
     * Set in onCreate and onStart and cleared in onResume, so each flag is true only between its
     * callback and the next resume. A subclass can test isCreated in onStart to tell a fresh
     * creation from a restart.
     */
    private boolean createed = false;
    private boolean started = false;
    /**
     * Reset in onCreate and set when Activity reports onContentChanged, which follows
     * setContentView.
     */
    private boolean contentViewSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentViewSet = false;
        setCreated(true);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        contentViewSet = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setStarted(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCreated(false);
        setStarted(false);
        LastUIAccessTimeHolder.getInstance().setLastTime();
    }

    protected boolean isCreated() {
        return createed;
    }

    protected void setCreated(boolean created) {
        this.createed = created;
    }

    protected boolean isStarted() {
        return started;
    }

    protected void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        LastUIAccessTimeHolder.getInstance().setLastTime();
        // Final, so every selection updates the access time. The subclass hook handles the item
        // first, and the framework default runs only when the hook returns false.
        return this.onOptionsItemSelectedAdv(item) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Implement this for additional descendant version of onOptionsItemSelected.
     */
    protected boolean onOptionsItemSelectedAdv(MenuItem item) {
        return false;
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        LastUIAccessTimeHolder.getInstance().setLastTime();
        return onContextItemSelectedAdv(item) ? true : super.onContextItemSelected(item);
    }

    /**
     * Implement this for additional descendant version of onContextItemSelected.
     */
    protected boolean onContextItemSelectedAdv(MenuItem item) {
        return false;
    }

    public boolean isContentViewSet() {
        return contentViewSet;
    }
}
