/*
 * Prints and pictures what a launch shows under Robolectric, and asserts nothing beyond finding a
 * launcher activity. start resolves the launcher, builds it and calls show. show picks the top
 * window, meaning a showing dialog if there is one and otherwise the activity. It prints that
 * window's texts through printTexts, then draws the window into a PNG.
 */
package com.jt18565.kyss;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as the home screen does: resolves the MAIN/LAUNCHER activity of the manifest,
 * starts it, saves a screenshot of the top window to target/screen.png and prints the texts on
 * screen. Then it agrees to the licence and does the same for the browser (target/screen-agreed.png).
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        // When several activities match, the first one returned is used.
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(context, name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The class name comes from the manifest, so the cast to an Activity subclass is
        // unchecked.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), launcher)
                .setup().get();
        // The first capture happens only after settle, so a dialog raised at start is included.
        AppTestSupport.settle(1000);
        show(activity, "target/screen.png");

        // The second capture happens only when some dialog has a POSITIVE button to click.
        if (AppTestSupport.dialogWith(ButtonType.POSITIVE.getId()) != null) {
            AppTestSupport.click(ButtonType.POSITIVE);
            AppTestSupport.settle(1000);
            show(activity, "target/screen-agreed.png");
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, in which case the activity's window is used.
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        System.out.println("== " + (top == activity.getWindow().getDecorView() ? activity.getTitle() : "dialog")
                + " (" + png + ")");
        // When a dialog is on top, the activity's texts are printed first with an "under" prefix.
        if (top != activity.getWindow().getDecorView()) {
            printTexts(activity.getWindow().getDecorView(), "  under: ");
        }
        printTexts(top, "  ");
        // Math.max keeps both sides at least 1 because Bitmap.createBitmap refuses a zero width or
        // height.
        int width = Math.max(top.getWidth(), 1);
        int height = Math.max(top.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and missing parent folders are created.
        new File(png).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view, String prefix) {
        // A view that is not shown is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            // Texts longer than 120 characters are cut to 120 and followed by "...".
            System.out.println(prefix + (text.length() > 120 ? text.substring(0, 120) + "..." : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), prefix);
            }
        }
    }
}
