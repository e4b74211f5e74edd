/*
 * Drives the app under Robolectric to check the key phrase screen and the browser's encrypt and
 * decrypt actions from end to end. Before each test, a fresh temporary folder gets a.txt and b.bin
 * with seeded random contents, and the browser opens on that folder. Tests then act through menus,
 * list rows, popups and dialogs as a user would. They wait on toasts and dialogs with waitFor
 * instead of asserting at once. The stored phrase and code page are read back through
 * PropertiesProvider. Row helpers find a file's row by name and scroll it into view first, so
 * every action works on whatever the list currently shows.
 */
package com.jt18565.kyss;

import static com.jt18565.kyss.AppTestSupport.browseIntent;
import static com.jt18565.kyss.AppTestSupport.dialogShows;
import static com.jt18565.kyss.AppTestSupport.click;
import static com.jt18565.kyss.AppTestSupport.dialogWith;
import static com.jt18565.kyss.AppTestSupport.notNull;
import static com.jt18565.kyss.AppTestSupport.settle;
import static com.jt18565.kyss.AppTestSupport.startAgreed;
import static com.jt18565.kyss.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.kyss.fs.fileview.FileListView;

import util.cipher.EncryptionListener;
import util.cipher.Encrypter;
import util.io.IOProgressListener.ActionToTake;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Key phrase screen, and encryption and decryption started from the browser's menus. */
@RunWith(RobolectricTestRunner.class)
public class KeyPhraseAndCryptoTest {
    /**
     * Exactly 24 characters. The screen refuses this phrase without its first character, with a
     * message naming 24, and accepts it with one character added.
     */
    private static final String PHRASE = "twenty-four characters!!";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File root;
    private FileBrowserActivity browser;

    @Before
    public void start() throws Exception {
        root = temp.newFolder("root");
        bytes(new File(root, "a.txt"), 100);
        bytes(new File(root, "b.bin"), 70000); // more than one 32000-byte step
        // Every helper below acts on this one browser instance, opened on root.
        browser = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
    }

    @Test
    public void keyPhraseScreenKeepsAPhraseWithItsCodePageAndEnablesEncryption() throws Exception {
        // The controller is kept so the screen can be paused, stopped and destroyed after it
        // finishes, which puts the browser back on top.
        ActivityController<KeyPhraseViewActivity> controller = keyPhraseScreen();
        KeyPhraseViewActivity screen = controller.get();
        TextView field = screen.findViewById(R.id.key_phrase_view_key_phrase);
        // The PopupMenu is used only to get an empty Menu that onCreateOptionsMenu can fill.
        Menu menu = new PopupMenu(screen, field).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertEquals(screen.getString(R.string.menu_help), menu.findItem(R.id.menu_key_phrase_help).getTitle().toString());
        field.setText(PHRASE + "?");
        View eye = screen.findViewById(R.id.key_phrase_view_show_key);
        eye.performClick();
        // The first click on the eye clears the password variation bit so the phrase shows, and
        // the second click sets it again.
        assertEquals(0, field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        eye.performClick();
        assertTrue((field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

        screen.findViewById(R.id.key_phrase_view_set_code_page).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = chooser.getListView();
        // Clicks the entry whose text is UTF-16LE. If no entry has that name, nothing is clicked
        // and the label assertion below fails.
        for (int i = 0; i < names.getCount(); i++) {
            if ("UTF-16LE".equals(names.getItemAtPosition(i))) {
                shadowOf(names).performItemClick(i);
            }
        }
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The label is read only after settle, once the chooser's answer has been applied.
        settle(50);
        assertEquals("UTF-16LE", ((TextView) screen.findViewById(R.id.key_phrase_view_code_page_name)).getText().toString());

        // OK accepts the 25-character phrase and finishes the screen.
        screen.findViewById(R.id.key_phrase_view_ok).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // The browser's encode and select-to-decode items are checked with two rows selected and a
        // phrase now stored.
        selectRows("a.txt", "b.bin");
        assertTrue(enabled(R.id.menu_file_browser_encode));
        assertTrue(enabled(R.id.menu_file_browser_select_to_decode));
        // Slot 0 holds the phrase the screen wrote, and the code page is kept under its own key.
        assertEquals(PHRASE + "?", PropertiesProvider.getValue(KeyPhraseProperty.getInstance(0), ""));
        assertEquals("UTF-16LE", PropertiesProvider.getValue(KyssConstants.KEY_PHRASE_CODE_PAGE, ""));
    }

    @Test
    public void tooShortPhraseKeepsTheScreenOpen() throws Exception {
        KeyPhraseViewActivity screen = keyPhraseScreen().get();
        // 23 characters, one short of the required length.
        String shortPhrase = PHRASE.substring(1);
        ((TextView) screen.findViewById(R.id.key_phrase_view_key_phrase)).setText(shortPhrase);
        screen.findViewById(R.id.key_phrase_view_ok).performClick();
        // A refused phrase leaves the screen open, shows a toast naming 24, keeps the typed text
        // in the field and does not store it.
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.error_key_phrase_length, 24), ShadowToast.getTextOfLatestToast());
        assertEquals(shortPhrase, ((TextView) screen.findViewById(R.id.key_phrase_view_key_phrase)).getText().toString());
        assertFalse(shortPhrase.equals(PropertiesProvider.getValue(KeyPhraseProperty.getInstance(0), "")));
    }

    @Test
    public void expiredPhraseIsWipedFromTheOpenScreenWithItsDialog() throws Exception {
        setPhrase(PHRASE);
        ActivityController<KeyPhraseViewActivity> controller = keyPhraseScreen();
        // Retention is set to zero while the screen is open, and the screen is then paused and
        // resumed. The test expects the browser's timeout dialog, slot 0 cleared and the field
        // emptied.
        PropertiesProvider.putValue(browser, "KYSS.properties", KyssConstants.SHARED_KEY_PHRASE_RETENTION, (short) 0);
        controller.pause().resume();
        waitFor("timeout dialog", () -> dialogShows(browser.getString(R.string.key_phrase_timeout_message)));
        assertFalse(KyssConstants.isKeyPhraseSet(0));
        assertEquals("", ((TextView) controller.get().findViewById(R.id.key_phrase_view_key_phrase)).getText().toString());
        controller.pause();
        // the browser's sentry thread outlives the test: give it back the default retention
        PropertiesProvider.putValue(browser, "KYSS.properties", KyssConstants.SHARED_KEY_PHRASE_RETENTION, (short) 15);
    }

    @Test
    public void encryptsTwoFilesAndDecryptsThemInAnotherFolderToTheSameBytes() throws Exception {
        // Sources are read before encryption so the decrypted copies can be compared byte for
        // byte.
        byte[] a = Files.readAllBytes(new File(root, "a.txt").toPath());
        byte[] b = Files.readAllBytes(new File(root, "b.bin").toPath());
        // out is the destination folder, opened later through the browser.
        new File(root, "out").mkdir();
        bytes(new File(root, "a.txt.cyt"), 5); // a stale target: the name-clash prompt asks
        setPhrase(PHRASE);
        selectRows("a.txt", "b.bin");
        shadowOf(browser).clickMenuItem(R.id.menu_file_browser_encode);
        click(ButtonType.NEUTRAL); // overwrite
        toast(R.string.file_msg_encryption_done);
        // The test checks only that each output is longer than its source. This also shows that
        // the 5-byte stale a.txt.cyt was replaced.
        assertTrue(new File(root, "a.txt.cyt").length() > a.length);
        assertTrue(new File(root, "b.bin.cyt").length() > b.length);

        selectRows("a.txt.cyt", "b.bin.cyt");
        // After select-to-decode, the browser moves into out, where decode is enabled. It writes
        // there with the .cyt suffix dropped, as out/a.txt and out/b.bin.
        shadowOf(browser).clickMenuItem(R.id.menu_file_browser_select_to_decode);
        openRow("out");
        assertTrue(enabled(R.id.menu_file_browser_decode));
        shadowOf(browser).clickMenuItem(R.id.menu_file_browser_decode);
        toast(R.string.file_msg_decryption_done);
        assertArrayEquals(a, Files.readAllBytes(new File(root, "out/a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(root, "out/b.bin").toPath()));
    }

    @Test
    public void wrongPhraseShowsTheMacDialogWhichCanIgnoreTheRest() throws Exception {
        setPhrase(PHRASE);
        selectRows("a.txt", "b.bin");
        shadowOf(browser).clickMenuItem(R.id.menu_file_browser_encode);
        toast(R.string.file_msg_encryption_done);
        // Sources are removed so the decrypted files must be written fresh.
        new File(root, "a.txt").delete();
        new File(root, "b.bin").delete();
        // The upper-case phrase is also 24 characters, so it passes the length rule but differs
        // from the phrase used to encrypt.
        setPhrase(PHRASE.toUpperCase());
        selectRows("a.txt.cyt", "b.bin.cyt");
        shadowOf(browser).clickMenuItem(R.id.menu_file_browser_decode);

        // The expected text is the MAC message for the first file, a.txt.cyt, then a space, then
        // the question.
        String mac = browser.getString(R.string.dialog_mac_message, "a.txt.cyt") + " " + browser.getString(R.string.dialog_mac_ask);
        waitFor("MAC dialog", () -> dialogShows(mac));
        // These assertions pin each label to a for-all button type: yes on NEGATIVE_FOR_ALL, no on
        // POSITIVE_FOR_ALL, and ignore on NEUTRAL_FOR_ALL.
        assertEquals(browser.getString(R.string.dialog_button_yes), buttonText(ButtonType.NEGATIVE_FOR_ALL));
        assertEquals(browser.getString(R.string.dialog_button_no), buttonText(ButtonType.POSITIVE_FOR_ALL));
        assertEquals(browser.getString(R.string.dialog_button_ignore_mack), buttonText(ButtonType.NEUTRAL_FOR_ALL));
        // After NEUTRAL_FOR_ALL the run reaches the done toast, and b.bin exists even though the
        // phrase was wrong.
        click(ButtonType.NEUTRAL_FOR_ALL);
        toast(R.string.file_msg_decryption_done);
        assertTrue(new File(root, "b.bin").exists());
    }

    @Test
    public void contextMenuWritesBesideTheSource() throws Exception {
        byte[] b = Files.readAllBytes(new File(root, "b.bin").toPath());
        setPhrase(PHRASE);
        // Popup actions write beside the source: b.bin.cyt in root, and later b.bin back from it.
        contextMenu("b.bin", R.id.popup_file_browser_encrypt);
        toast(R.string.file_msg_encryption_done);
        assertTrue(new File(root, "b.bin.cyt").isFile());
        // The source is deleted so the b.bin compared below can only come from decryption.
        new File(root, "b.bin").delete();
        contextMenu("b.bin.cyt", R.id.popup_file_browser_decrypt);
        toast(R.string.file_msg_decryption_done);
        assertArrayEquals(b, Files.readAllBytes(new File(root, "b.bin").toPath()));

        // without its header the file has no MAC to match
        File cyt = new File(root, "b.bin.cyt");
        byte[] headed = Files.readAllBytes(cyt.toPath());
        // Rewrites the file in place without its first 16 bytes.
        Files.write(cyt.toPath(), Arrays.copyOfRange(headed, 16, headed.length));
        // b.bin is removed again so the truncated file's decryption has no existing target.
        new File(root, "b.bin").delete();
        contextMenu("b.bin.cyt", R.id.popup_file_browser_decrypt);
        waitFor("MAC dialog", () -> dialogShows(browser.getString(R.string.dialog_mac_message, "b.bin.cyt")));
    }

    @Test
    public void stoppedDecryptionIsNoMacFailure() throws Exception {
        // 2,000,000 bytes, large enough that decryption reports progress before it ends.
        File big = bytes(new File(root, "big.bin"), 2_000_000);
        // The Encrypter is used directly here, not through menus. Encryption gets a null listener.
        Encrypter encrypter = browser.getEncrypter(PHRASE, StandardCharsets.UTF_8);
        assertTrue(encrypter.encryptFile(big.getPath(), big.getPath() + ".cyt", null, 0, 0));
        File out = new File(root, "out.bin");
        // The listener answers STOP to the first progress report. decryptFile then returns false
        // and leaves a partial output shorter than the source.
        assertFalse(encrypter.decryptFile(big.getPath() + ".cyt", out.getPath(), new EncryptionListener() {
            public ActionToTake onProgressMade(long chunk, long done, Long mac, Long total, Double percent) {
                return ActionToTake.STOP;
            }

            public void onFinished() {
            }
        }, 0, 0));
        assertTrue(out.length() < big.length());
    }

    @Test
    public void loadKeyShowsItsOwnDialogAndToast() {
        // Load key brings up its own dialog, and a NEGATIVE answer leads to this fixed toast text.
        shadowOf(browser).clickMenuItem(R.id.menu_file_browser_load_key);
        click(ButtonType.NEGATIVE);
        waitFor("toast", () -> "It's a shame!".equals(ShadowToast.getTextOfLatestToast()));
    }

    private ActivityController<KeyPhraseViewActivity> keyPhraseScreen() {
        return AppTestSupport.keyPhraseScreen(browser);
    }

    private void setPhrase(String phrase) {
        AppTestSupport.setKeyPhrase(browser, phrase);
    }

    private boolean enabled(int itemId) {
        // Both callbacks run, in the framework's order, on a fresh menu, so the item state matches
        // the browser's current selection and phrase.
        Menu menu = new PopupMenu(browser, list()).getMenu();
        browser.onCreateOptionsMenu(menu);
        browser.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isEnabled();
    }

    private FileListView list() {
        return browser.findViewById(R.id.file_browser_list);
    }

    /** The shown row of this file, scrolled into view; null while the list lacks it. */
    private View row(String name) {
        // Scans adapter positions, not child views, because only the visible rows have children.
        FileListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                    // Scrolls an off-screen row into view and settles, so the first visible
                    // position is read again after the scroll.
                    list.setSelection(i);
                    settle(50);
                }
                // Maps the adapter position to a child index. For example, item 12 with first
                // visible 10 is child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Null means no item has that name yet, which waitFor callers keep polling for.
        return null;
    }

    private void selectRows(String... names) {
        for (String name : names) {
            // The row is looked up again after the wait because scrolling can change which child
            // view holds it.
            waitFor("row " + name, () -> row(name) != null);
            row(name).findViewById(R.id.file_item_view_file_check).performClick();
        }
        settle(100);
        // Fails if a click toggled a row that was already selected, or if a click was missed.
        assertEquals(names.length, list().getSelectedFiles().size());
    }

    private void openRow(String name) {
        waitFor("row " + name, () -> row(name) != null);
        FileListView list = list();
        // The reverse of row: child index plus first visible position gives the adapter position
        // to click.
        shadowOf(list).performItemClick(list.indexOfChild(row(name)) + list.getFirstVisiblePosition());
        settle(200);
    }

    /** Long-presses a row and picks an item of the context menu that shows. */
    private void contextMenu(String name, int itemId) {
        waitFor("row " + name, () -> row(name) != null);
        row(name).performLongClick();
        // The long-press shows an AlertDialog whose list items are MenuItem objects, matched here
        // by id.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
                settle(100);
                return;
            }
        }
        // Reached only when no item of the shown menu has this id.
        throw new AssertionError("no context item " + itemId);
    }

    private void toast(int textId) {
        String text = browser.getString(textId);
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Reset so a later wait for the same or another text cannot succeed on this old toast.
        ShadowToast.reset();
    }

    private String buttonText(ButtonType type) {
        // notNull fails when no dialog has a button with this type's id.
        Dialog dialog = notNull(dialogWith(type.getId()));
        return ((TextView) dialog.findViewById(type.getId())).getText().toString();
    }
    private static File bytes(File file, int length) throws Exception {
        byte[] data = new byte[length];
        // Seeding Random with the length makes each file's contents repeatable for a given size.
        new Random(length).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }
}
