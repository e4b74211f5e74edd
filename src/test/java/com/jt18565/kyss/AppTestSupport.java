package com.jt18565.kyss;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.kyss.fs.fileview.AbstractFileListView;
import com.jt18565.kyss.fs.fileview.FileListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the user's and the system's part for the tests: idles the main looper while the app's
 * worker threads wait for dialogs, clicks dialog buttons, and accepts the licence through its
 * dialog.
 */
public final class AppTestSupport {
    private static final long TIMEOUT_MS = 20000;

    private AppTestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while real time passes, so the workers' polls see what changed. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Idles until the condition holds; fails after the time-out. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            sleep(20);
        }
        idle();
    }

    /** The newest showing dialog that holds a visible view with this id. */
    public static Dialog dialogWith(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            View view = dialog.isShowing() ? dialog.findViewById(viewId) : null;
            if (view != null && view.isShown()) {
                return dialog;
            }
        }
        return null;
    }

    /** Waits for a MessageDialog button of the given type, clicks it and lets the worker go on. */
    public static void click(ButtonType type) {
        waitFor("dialog button " + type, () -> dialogWith(type.getId()) != null);
        dialogWith(type.getId()).findViewById(type.getId()).performClick();
        settle(250);
    }

    /** Waits for a plain alert dialog and clicks one of its standard buttons (e.g. BUTTON_POSITIVE). */
    public static void clickAlert(int which) {
        waitFor("alert button " + which, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(which) != null;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle(250);
    }

    /** Types into the input field of the showing MessageDialog (the only EditText it holds). */
    public static void typeInDialog(String text) {
        waitFor("input dialog", () -> findEditText(ShadowDialog.getLatestDialog()) != null);
        findEditText(ShadowDialog.getLatestDialog()).setText(text);
        idle();
    }

    private static TextView findEditText(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return find(dialog.getWindow().getDecorView());
    }

    private static TextView find(View view) {
        if (view instanceof android.widget.EditText && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a shown text view in this tree holds exactly this text. */
    public static boolean holds(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (holds(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a showing dialog holds a shown text view with this text. */
    public static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return false;
    }

    /** The browser's file list. */
    public static FileListView list(Activity activity) {
        return activity.findViewById(R.id.file_browser_list);
    }

    /** The row view of a file list that shows this file name (it must be on screen), or null. */
    public static View row(AbstractFileListView<?> list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** Touches the row of this file name, as the user does to open a folder or a file. */
    public static void openRow(AbstractFileListView<?> list, String name) {
        shadowOf(list).performItemClick(list.getPositionForView(row(list, name)));
        settle(200);
    }

    /** Ticks the check boxes of the rows of these file names. */
    public static void tick(AbstractFileListView<?> list, String... names) {
        for (String name : names) {
            row(list, name).findViewById(R.id.file_item_view_file_check).performClick();
        }
        settle(100);
    }

    /** Starts an activity and, as the user does on a fresh install, agrees to the licence. */
    public static <T extends Activity> ActivityController<T> startAgreed(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        click(ButtonType.POSITIVE);
        idle();
        return controller;
    }

    /** Opens the key phrase screen from an activity's menu, as the user does. */
    public static ActivityController<KeyPhraseViewActivity> keyPhraseScreen(Activity from) {
        shadowOf(from).clickMenuItem(R.id.menu_key_phrase);
        return Robolectric.buildActivity(KeyPhraseViewActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** Sets key phrase 0 through the key phrase screen opened from this activity. */
    public static void setKeyPhrase(Activity from, String phrase) {
        ActivityController<KeyPhraseViewActivity> controller = keyPhraseScreen(from);
        ((TextView) controller.get().findViewById(R.id.key_phrase_view_key_phrase)).setText(phrase);
        controller.get().findViewById(R.id.key_phrase_view_ok).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /** An intent that opens the browser on a folder of the test's own. */
    public static Intent browseIntent(File folder) {
        return new Intent(Intent.ACTION_SEARCH, Uri.fromFile(folder));
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    public static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
