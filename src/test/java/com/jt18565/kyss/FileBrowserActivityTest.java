/*
 * Drives the file browser screen under Robolectric on a temporary tree: root holds top.txt and a
 * folder sub with one.txt and two.txt. Most tests start the screen through
 * AppTestSupport.startAgreed, which answers the licence dialog, and then idle the main looper
 * while the app's worker threads run. The tests then check the list's current folder, the
 * selection, the menus, the intents the screen starts, or the files it writes. Robolectric gives
 * each test a fresh application, so every test meets the licence dialog again unless it answers
 * it.
 */
package com.jt18565.kyss;

import static com.jt18565.kyss.AppTestSupport.browseIntent;
import static com.jt18565.kyss.AppTestSupport.list;
import static com.jt18565.kyss.AppTestSupport.click;
import static com.jt18565.kyss.AppTestSupport.dialogWith;
import static com.jt18565.kyss.AppTestSupport.openRow;
import static com.jt18565.kyss.AppTestSupport.row;
import static com.jt18565.kyss.AppTestSupport.settle;
import static com.jt18565.kyss.AppTestSupport.startAgreed;
import static com.jt18565.kyss.AppTestSupport.waitFor;
import static com.jt18565.kyss.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.kyss.fs.fileview.FileListView;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;
import com.jt18565.kyss.fs.fileview.PathShortcutView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File root;
    private File sub;

    /**
     * Runs before each test in a new TemporaryFolder, so a test may change the tree freely; write
     * makes sub through mkdirs on the parent of its file.
     */
    @Before
    public void makeFiles() throws Exception {
        root = temp.newFolder("root");
        sub = new File(root, "sub");
        write(new File(sub, "one.txt"), "one");
        write(new File(sub, "two.txt"), "two");
        write(new File(root, "top.txt"), "top");
    }

    @Test
    public void agreedLicenceIsStoredAndNotAskedAgain() {
        startAgreed(FileBrowserActivity.class, browseIntent(root));
        // Agreeing must store true under "EULA_v5_state" in the "KYSS.properties" shared
        // preferences, which is what the next screen reads.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("KYSS.properties", Context.MODE_PRIVATE)
                .getBoolean("EULA_v5_state", false));

        // A second screen in the same test sees the stored answer; settle leaves half a second for
        // a worker to raise the dialog, and no POSITIVE button may show.
        FileBrowserActivity again = Robolectric.buildActivity(FileBrowserActivity.class, browseIntent(root)).setup().get();
        settle(500);
        assertNull(dialogWith(ButtonType.POSITIVE.getId()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void refusedLicenceClosesTheScreen() {
        // Built without startAgreed, so the licence dialog is still up; finishing follows the
        // worker's answer, hence waitFor and not a direct check.
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, browseIntent(root)).setup().get();
        click(ButtonType.NEGATIVE);
        waitFor("finish", activity::isFinishing);
    }

    @Test
    public void browsesIntoSubFolderBackAndThroughPathBar() {
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        FileListView list = list(activity);
        assertEquals(root, list.getCurrentDir());
        openRow(list, "sub");
        assertEquals(sub, list.getCurrentDir());
        // The count includes the ".." row, so sub lists one row more than its two files.
        assertEquals(3, list.getCount()); // "..", one.txt, two.txt
        openRow(list, "..");
        assertEquals(root, list.getCurrentDir());

        // Re-entering sub puts a segment for root in the path bar; segments are matched by their
        // shown text, the folder name plus "/", and the last match is kept.
        openRow(list, "sub");
        PathShortcutView path = activity.findViewById(R.id.file_browser_path);
        View rootSegment = null;
        for (int i = 0; i < path.getChildCount(); i++) {
            View segment = path.getChildAt(i);
            if (segment.isShown() && ((TextView) segment).getText().toString().equals(root.getName() + "/")) {
                rootSegment = segment;
            }
        }
        assertNotNull(rootSegment);
        rootSegment.performClick();
        // The click makes the list reload; settle lets that finish before the folder is compared.
        settle(200);
        assertEquals(root, list.getCurrentDir());
    }

    @Test
    public void unTickingEveryFileAfterSelectAllSelectsNothing() {
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        FileListView list = list(activity);
        openRow(list, "sub");
        ImageToggleButton selectAll = activity.findViewById(R.id.file_browser_select_all);
        selectAll.performClick();
        settle(100);
        // Select all ticks both files of sub; the ".." row is not among the selected files.
        assertEquals(2, list.getSelectedFiles().size());
        // A PopupMenu only supplies a real Menu, so the activity's menu callbacks can be run and
        // the enabled state of delete read.
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_file_browser_delete).isEnabled());

        // Only rows on screen are children, so this depends on all three rows fitting; the hidden
        // or missing check box of ".." is skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View check = list.getChildAt(i).findViewById(R.id.file_item_view_file_check);
            if (check != null && check.isShown()) {
                check.performClick();
            }
        }
        settle(100);
        assertEquals(0, list.getFileListAdapter().countSelectedItems());
        // Unticking each file by hand must also turn select all off, and a new
        // onPrepareOptionsMenu must then disable delete.
        assertFalse(selectAll.isChecked());
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_file_browser_delete).isEnabled());
    }

    @Test
    public void touchingAFileOffersAppsToViewIt() {
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        openRow(list(activity), "top.txt");
        // Touching a file starts a chooser, not the viewer itself; the wrapped ACTION_VIEW intent
        // carries the file's Uri as data.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(root, "top.txt")), view.getData());
    }

    @Test
    public void menusHoldTheirItemsAndSpecialsAndStackDumpWork() {
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        Menu menu = new PopupMenu(activity, list(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        int[] items = {R.id.menu_file_view_new, R.id.menu_file_browser_select_to_encode, R.id.menu_file_browser_search,
                R.id.menu_file_browser_paste, R.id.menu_file_browser_zip_here, R.id.menu_file_browser_send_to_somewhere,
                R.id.menu_help, R.id.menu_log_view, R.id.menu_key_phrase, R.id.menu_settings,
                R.id.menu_dump_stacktrace, R.id.menu_show_specials};
        for (int id : items) {
            assertNotNull(menu.findItem(id));
        }
        Menu popup = new PopupMenu(activity, list(activity)).getMenu();
        activity.getMenuInflater().inflate(R.menu.file_browser_popup_menu, popup);
        // The row popup menu is inflated on its own here and must hold exactly 8 items.
        assertEquals(8, popup.size());

        shadowOf(activity).clickMenuItem(R.id.menu_show_specials);
        // The specials dialog may come up after the click, so it is awaited and then told apart by
        // its title.
        waitFor("specials", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog specials = ShadowDialog.getLatestDialog();
        assertEquals("Specials", shadowOf(specials).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_dump_stacktrace);
        // The stack dump is checked only by its file in the external files folder being non-empty.
        assertTrue(new File(activity.getExternalFilesDir(null), "kyss_stack_traces.txt").length() > 0);
    }

    @Test
    public void anImageRowShowsItsThumbnail() throws Exception {
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pic.png"));
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        // the host draws no pixels, but its bitmaps tell what they were made from
        waitFor("thumbnail", () -> {
            // The lambda is polled until the thumbnail is loaded; the bitmap's description must
            // name pic.png, so a generic icon never passes.
            Drawable icon = ((ImageView) row(list(activity), "pic.png").findViewById(R.id.file_item_view_file_image)).getDrawable();
            return icon instanceof BitmapDrawable
                    && shadowOf(((BitmapDrawable) icon).getBitmap()).getDescription().startsWith("Bitmap for file:" + new File(root, "pic.png"));
        });
    }
}
