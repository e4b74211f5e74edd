/*
 * Exercises the browser's file operations: copy and move with paste, delete, new folder, rename,
 * the properties screen, sending, and picking. They run on a tree in which root holds x/a.txt,
 * x/sub/b.txt, an empty x2, f1.txt and f2.txt. Operations start from the options menu or from a
 * row's long-press menu and run on workers. The workers ask through MessageDialogs, so tests
 * answer with click and then wait for a toast, a file change or a dialog's state. Intents are
 * passed through a Parcel before checking, so every extra must survive marshalling.
 */
package com.jt18565.kyss;

import static com.jt18565.kyss.AppTestSupport.browseIntent;
import static com.jt18565.kyss.AppTestSupport.list;
import static com.jt18565.kyss.AppTestSupport.openRow;
import static com.jt18565.kyss.AppTestSupport.row;
import static com.jt18565.kyss.AppTestSupport.tick;
import static com.jt18565.kyss.AppTestSupport.click;
import static com.jt18565.kyss.AppTestSupport.clickAlert;
import static com.jt18565.kyss.AppTestSupport.dialogWith;
import static com.jt18565.kyss.AppTestSupport.settle;
import static com.jt18565.kyss.AppTestSupport.startAgreed;
import static com.jt18565.kyss.AppTestSupport.typeInDialog;
import static com.jt18565.kyss.AppTestSupport.waitFor;
import static com.jt18565.kyss.AppTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.kyss.fs.fileview.FileListView;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File root;

    @Before
    public void makeFiles() throws Exception {
        // Each test gets a new tree; write creates x and x/sub through mkdirs on the parent of
        // each file.
        root = temp.newFolder("root");
        write(new File(root, "x/a.txt"), "a");
        write(new File(root, "x/sub/b.txt"), "bb");
        new File(root, "x2").mkdirs();
        write(new File(root, "f1.txt"), "one");
        write(new File(root, "f2.txt"), "two");
    }

    private FileBrowserActivity browse() {
        return startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
    }

    /** Long-presses a row and picks an item of the context menu that shows. */
    private static void popup(FileListView list, String name, int itemId) {
        // The long press shows an AlertDialog whose list items are MenuItems; the wanted one is
        // found by id, and if it is absent the test fails with that id.
        row(list, name).performLongClick();
        settle(100);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
                settle(100);
                return;
            }
        }
        throw new AssertionError("no context item " + itemId);
    }

    private static void menu(Activity activity, int itemId) {
        // Toasts are cleared first, so a later check of the latest toast cannot match text left by
        // an earlier step.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(itemId);
        settle(100);
    }

    private static void toast(int stringId) {
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        // The toast comes from a worker, so its resolved resource text is polled for rather than
        // checked once.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void pasteEnds() {
        // Paste is taken as ended once the latest dialog, the one the clash question used, is no
        // longer showing.
        waitFor("paste ends", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static Intent roundTrip(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must go back to 0 after writing, or createFromParcel would start at
        // the end of the data.
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }

    /**
     * Uris are built in the order of the names; the lists are compared whole, so sent files must
     * keep that order.
     */
    private List<Uri> uris(String... names) {
        List<Uri> uris = new ArrayList<>();
        for (String name : names) {
            uris.add(Uri.fromFile(new File(root, name)));
        }
        return uris;
    }

    @Test
    public void pasteCopiesAndMovesFilesAndAFolderIntoASiblingNamedLikeIt() throws Exception {
        FileBrowserActivity activity = browse();
        FileListView list = list(activity);
        tick(list, "x", "f1.txt");
        menu(activity, R.id.menu_file_browser_copy);
        // Two ticked items give the "files selected" toast with the count 2, the folder x counting
        // as one.
        assertEquals(activity.getString(R.string.file_msg_files_selected, 2), ShadowToast.getTextOfLatestToast());
        openRow(list, "x2");
        menu(activity, R.id.menu_file_browser_paste);
        toast(R.string.file_msg_paste_done);
        // Pasting into x2 copies x with its whole tree; the sources stay since this was a copy.
        assertEquals("bb", read(new File(root, "x2/x/sub/b.txt")));
        assertEquals("one", read(new File(root, "x2/f1.txt")));
        assertTrue(new File(root, "x/sub/b.txt").exists() && new File(root, "f1.txt").exists());

        // a folder is never pasted into its own sub-folder
        openRow(list, "..");
        // Copying x and pasting into x/sub must be refused with the not-done toast, leaving sub
        // holding only b.txt.
        popup(list, "x", R.id.popup_file_browser_copy);
        openRow(list, "x");
        openRow(list, "sub");
        menu(activity, R.id.menu_file_browser_paste);
        toast(R.string.file_msg_paste_not_done);
        assertArrayEquals(new String[] {"b.txt"}, new File(root, "x/sub").list());

        // a clash: skip keeps the file there
        write(new File(root, "x2/f1.txt"), "kept");
        openRow(list, "..");
        openRow(list, "..");
        popup(list, "f1.txt", R.id.popup_file_browser_copy);
        openRow(list, "x2");
        menu(activity, R.id.menu_file_browser_paste);
        // The paste meets the existing x2/f1.txt and asks; NEGATIVE skips that file, so "kept"
        // survives.
        click(ButtonType.NEGATIVE);
        pasteEnds();
        assertEquals("kept", read(new File(root, "x2/f1.txt")));

        // move, and overwrite the folder copied before
        write(new File(root, "x/c.txt"), "c");
        // A fixed modification time is set so the moved file can be checked to keep it.
        assertTrue(new File(root, "f2.txt").setLastModified(1_000_000_000_000L));
        openRow(list, "..");
        tick(list, "x", "f2.txt");
        menu(activity, R.id.menu_file_browser_move);
        openRow(list, "x2");
        menu(activity, R.id.menu_file_browser_paste);
        click(ButtonType.NEUTRAL);
        toast(R.string.file_msg_paste_done);
        assertEquals("c", read(new File(root, "x2/x/c.txt")));
        assertEquals("two", read(new File(root, "x2/f2.txt")));
        assertEquals(1_000_000_000_000L, new File(root, "x2/f2.txt").lastModified());
        assertFalse(new File(root, "x").exists() || new File(root, "f2.txt").exists());
    }

    @Test
    public void deleteRemovesFilesAndFoldersAfterConfirmation() {
        FileBrowserActivity activity = browse();
        FileListView list = list(activity);
        tick(list, "f1.txt", "x2");
        menu(activity, R.id.menu_file_browser_delete);
        // the task's dialog stays up on the back key, so its worker gets an answer
        waitFor("confirmation", () -> dialogWith(ButtonType.POSITIVE.getId()) != null);
        // Back on the confirmation dialog must leave it showing, so its worker still gets a button
        // answer.
        dialogWith(ButtonType.POSITIVE.getId()).onBackPressed();
        settle(100);
        assertNotNull(dialogWith(ButtonType.POSITIVE.getId()));
        click(ButtonType.POSITIVE);
        toast(R.string.file_msg_deletion_done);
        assertFalse(new File(root, "f1.txt").exists() || new File(root, "x2").exists());

        // Deleting a single row from its long-press menu asks through a plain AlertDialog;
        // NEGATIVE keeps x, and the second try with POSITIVE removes it.
        popup(list, "x", R.id.popup_file_browser_delete);
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(root, "x/a.txt").exists());
        popup(list, "x", R.id.popup_file_browser_delete);
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        toast(R.string.file_msg_deletion_done);
        assertFalse(new File(root, "x").exists());
        // The list reloads after the worker ends, so the rows of both deleted items are polled
        // until gone.
        waitFor("list refreshed", () -> row(list, "x") == null && row(list, "f1.txt") == null);
    }

    @Test
    public void newFolderAsksAgainWhileTheNameExistsAndRenameRenamesInPlace() throws Exception {
        FileBrowserActivity activity = browse();
        FileListView list = list(activity);
        menu(activity, R.id.menu_file_browser_new_folder);
        // "x" already exists, so confirming it makes the dialog ask again for a name; "made" is
        // then accepted.
        typeInDialog("x");
        click(ButtonType.POSITIVE);
        typeInDialog("made");
        click(ButtonType.POSITIVE);
        toast(R.string.file_msg_folder_creation_done);
        assertTrue(new File(root, "made").isDirectory());

        popup(list, "f1.txt", R.id.popup_file_browser_rename);
        typeInDialog("g.txt");
        click(ButtonType.POSITIVE);
        toast(R.string.file_msg_renaming_done);
        // Renaming keeps the content and removes the old name.
        assertEquals("one", read(new File(root, "g.txt")));
        assertFalse(new File(root, "f1.txt").exists());
    }

    @Test
    public void propertiesShowAFilesSizeAndAFoldersCounts() {
        FileBrowserActivity activity = browse();
        popup(list(activity), "f1.txt", R.id.popup_file_browser_properties);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FilePropertiesActivity file = Robolectric.buildActivity(FilePropertiesActivity.class, intent).setup().get();
        // "one" is 3 bytes; for a file, the mac field and the sub-file count stay hidden.
        assertEquals("3 bytes", ((TextView) file.findViewById(R.id.file_props_size_value)).getText().toString());
        assertEquals(View.GONE, file.findViewById(R.id.file_props_mac).getVisibility());
        assertEquals(View.GONE, file.findViewById(R.id.file_props_subfiles_number).getVisibility());
        ImageToggleButton readable = file.findViewById(R.id.file_props_can_read_value);
        assertTrue(readable.isChecked());
        readable.performClick();
        // Clicking the read toggle must leave it checked.
        assertTrue(readable.isChecked());

        // The folder screen is built from an ACTION_VIEW intent of its own.
        Intent folderIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "x")));
        FilePropertiesActivity folder = Robolectric.buildActivity(FilePropertiesActivity.class, folderIntent).setup().get();
        TextView files = folder.findViewById(R.id.file_props_subfiles_number);
        // Folder counts are made in the background; the progress view going to GONE marks the end.
        waitFor("counts", () -> folder.findViewById(R.id.file_props_subfiles_progr).getVisibility() == View.GONE);
        // x holds a.txt and sub/b.txt, so 2 files in 1 sub-folder, and its size is 1 + 2 = 3
        // bytes.
        assertEquals("2", files.getText().toString());
        assertEquals("1", ((TextView) folder.findViewById(R.id.file_props_subfolders_number)).getText().toString());
        assertEquals("3 bytes", ((TextView) folder.findViewById(R.id.file_props_size_value)).getText().toString());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.file_props_partition_free_space_value).getVisibility());
    }

    @Test
    public void sendIntentsCarryEveryFileAndParcel() {
        FileBrowserActivity activity = browse();
        FileListView list = list(activity);
        int[] items = {R.id.menu_file_browser_send_mail, R.id.menu_file_browser_send_to_dropbox,
                R.id.menu_file_browser_send_to_somewhere};
        for (int item : items) {
            // Files are ticked afresh on each pass; a second click on a still-ticked box would
            // untick it, so each send must leave nothing selected.
            tick(list, "f1.txt", "f2.txt");
            menu(activity, item);
            Intent sent = roundTrip(shadowOf(activity).getNextStartedActivity());
            assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
            assertEquals(uris("f1.txt", "f2.txt"), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        tick(list, "f1.txt");
        // With one file, mail switches to ACTION_SEND with the type message/rfc822 and a single
        // stream extra instead of a list.
        menu(activity, R.id.menu_file_browser_send_mail);
        Intent sent = roundTrip(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("message/rfc822", sent.getType());
        assertEquals(uris("f1.txt").get(0), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void chooserReturnsThePickedFilesOrTheCurrentFolder() throws Exception {
        // An ACTION_GET_CONTENT intent carries no folder, so the starting folder is put in the
        // stored properties first.
        PropertiesProvider.putValue(RuntimeEnvironment.getApplication(), "KYSS.properties", KyssConstants.START_DIR, root.getPath());
        ActivityController<FileBrowserActivity> controller = startAgreed(FileBrowserActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).putExtra("com.jt18565.kyss.SingleFileSelection", false));
        FileBrowserActivity picker = controller.get();
        View done = picker.findViewById(R.id.file_browser_done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        // Done with nothing picked shows an error whose NEUTRAL button only closes it, so the
        // screen stays open.
        click(ButtonType.NEUTRAL); // nothing picked: the error is shown and the screen stays
        assertFalse(picker.isFinishing());
        done.performClick();
        waitFor("error dialog", () -> dialogWith(ButtonType.NEUTRAL.getId()) != null);
        // Recreating with the error up must drop the "dialog_err_msg" fragment and leave no dialog
        // showing, instead of finishing empty.
        picker = controller.recreate().get(); // turned: the error closes rather than coming back empty
        settle(100);
        assertNull(picker.getFragmentManager().findFragmentByTag("dialog_err_msg"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        done = picker.findViewById(R.id.file_browser_done);
        tick(list(picker), "f1.txt", "f2.txt");
        done.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = roundTrip(shadowOf(picker).getResultIntent());
        // Several picked files come back as an EXTRA_STREAM list in order, with no data Uri.
        assertNull(result.getData());
        assertEquals(uris("f1.txt", "f2.txt"), result.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        Intent folders = new Intent(Intent.ACTION_GET_CONTENT).putExtra("com.jt18565.kyss.ChoseOnlyFolders", true)
                .putExtra("com.jt18565.kyss.SingleFileSelection", true);
        // The licence was agreed earlier in this test and is stored, so this picker is built
        // without startAgreed.
        FileBrowserActivity folderPicker = Robolectric.buildActivity(FileBrowserActivity.class, folders).setup().get();
        openRow(list(folderPicker), "x");
        // With only folders allowed and a single selection, done returns the current folder x as
        // the result's data.
        folderPicker.findViewById(R.id.file_browser_done).performClick();
        assertEquals(Uri.fromFile(new File(root, "x")), shadowOf(folderPicker).getResultIntent().getData());
    }
}
