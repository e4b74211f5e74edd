/*
 * Robolectric tests for the text editor activity and its external variant. Encrypted ".cyt" files
 * are made with an encrypter taken from FileBrowserActivity under a fixed phrase and read back
 * with decrypt() to check what the editor saved. fromBrowser starts a browser on root and runs an
 * action in it. It then captures the EDIT intent the browser started, and editor() builds the
 * editor from that intent. setUp stores the phrase and clears any stored code page, so each test
 * starts with the default key charset.
 */
package com.jt18565.kyss;

import static com.jt18565.kyss.AppTestSupport.browseIntent;
import static com.jt18565.kyss.AppTestSupport.dialogShows;
import static com.jt18565.kyss.AppTestSupport.click;
import static com.jt18565.kyss.AppTestSupport.clickAlert;
import static com.jt18565.kyss.AppTestSupport.idle;
import static com.jt18565.kyss.AppTestSupport.notNull;
import static com.jt18565.kyss.AppTestSupport.settle;
import static com.jt18565.kyss.AppTestSupport.startAgreed;
import static com.jt18565.kyss.AppTestSupport.typeInDialog;
import static com.jt18565.kyss.AppTestSupport.waitFor;
import static com.jt18565.kyss.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.SearchViewAdv;
import com.jt18565.kyss.fs.fileview.FileListView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import util.cipher.Encrypter;

@RunWith(RobolectricTestRunner.class)
public class FileViewActivityTest {
    /**
     * Long enough for the editor's minimum phrase length; the refused case below expects an error
     * citing 24.
     */
    private static final String PHRASE = "a key phrase of at least 24 characters";
    /**
     * Used both for text bytes and as the default key charset, so files encrypted with it open
     * without a MAC dialog.
     */
    private static final Charset CS = Charset.defaultCharset();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File root;
    /**
     * Set after the first browser of a test; later browsers in the same test are built directly
     * instead of through startAgreed.
     */
    private boolean agreed;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("root");
        // The app keeps the phrase in memory, as the key-phrase screen's OK stores it.
        PropertiesProvider.putValue(KeyPhraseProperty.getInstance(0), PHRASE);
        PropertiesProvider.removeValue(KyssConstants.KEY_PHRASE_CODE_PAGE);
    }

    /**
     * Builds a browser activity only to reach getEncrypter. A different key charset gives a
     * different key, so wide.txt.cyt fails its MAC under the default charset.
     */
    private static Encrypter cipher(Charset keyCharset) throws Exception {
        return Robolectric.buildActivity(FileBrowserActivity.class).get().getEncrypter(PHRASE, keyCharset);
    }

    private File encrypt(String name, String text, Charset keyCharset) throws Exception {
        byte[] plain = text.getBytes(CS);
        File f = new File(root, name);
        // The whole text is encrypted as one chunk, so decrypt() can read it back with one
        // decryptChunk call.
        Files.write(f.toPath(), cipher(keyCharset).encryptChunk(plain, 0, plain.length));
        return f;
    }

    private static String decrypt(File f) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        // The output buffer is as long as the ciphertext, and the count decryptChunk returns
        // bounds the string.
        byte[] out = new byte[bytes.length];
        return new String(out, 0, cipher(CS).decryptChunk(bytes, 0, bytes.length, out), CS);
    }

    /** Lets the browser start the editor, then stops the browser as the editor covers it. */
    private Intent fromBrowser(Consumer<FileBrowserActivity> action) {
        ActivityController<FileBrowserActivity> browser = agreed
                ? Robolectric.buildActivity(FileBrowserActivity.class, browseIntent(root)).setup()
                : startAgreed(FileBrowserActivity.class, browseIntent(root));
        agreed = true;
        action.accept(browser.get());
        Intent intent = notNull(shadowOf(browser.get()).getNextStartedActivity());
        assertEquals("com.jt18565.kyss.intent.action.EDIT", intent.getAction());
        // Pausing and stopping the browser mirrors the editor covering it before the editor is
        // built.
        browser.pause().stop();
        return intent;
    }

    /** The browser row's "view" button hands the file to the editor. */
    private FileViewActivity viewFromBrowser(String name) {
        return editor(FileViewActivity.class, fromBrowser(browser -> {
            FileListView list = browser.findViewById(R.id.file_browser_list);
            // Only visible rows are scanned, and a row matching the name has its go_right button
            // clicked.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView rowName = list.getChildAt(i).findViewById(R.id.file_item_view_file_name);
                if (rowName != null && name.equals(rowName.getText().toString())) {
                    list.getChildAt(i).findViewById(R.id.file_item_view_go_right).performClick();
                }
            }
        }));
    }

    private static <T extends FileViewActivity> T editor(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(100);
        return activity;
    }

    private static EditText text(Activity a) {
        return a.findViewById(R.id.file_view_text);
    }

    /**
     * Builds a fresh Menu through the activity's own create and prepare calls, so enabled and
     * visible states match the current text and file.
     */
    private static Menu menu(Activity a) {
        Menu menu = new PopupMenu(a, text(a)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void save(Activity a) {
        // Clears earlier toasts so a toast from a previous save cannot satisfy this wait.
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.menu_file_view_save);
        waitFor("saved", () -> ShadowToast.showedToast(a.getString(R.string.file_saved_message)));
    }

    /** Waits for a showing dialog that holds this text. */
    private static void waitForDialog(String text) {
        waitFor("dialog " + text, () -> dialogShows(text));
    }

    @Test
    public void encryptedFileOpensFromBrowserIsEditedSavedAndReadsBack() throws Exception {
        File f = encrypt("notes.txt.cyt", "first line\nsecond line", CS);
        FileViewActivity a = viewFromBrowser("notes.txt.cyt");
        assertEquals("notes.txt.cyt", a.getTitle().toString());
        assertEquals("first line\nsecond line", text(a).getText().toString());
        assertTrue(text(a).isEnabled());

        text(a).append("\nthird line");
        save(a);
        assertEquals("first line\nsecond line\nthird line", decrypt(f));
        // A new editor from the same intent reads the file from disk again, showing the save
        // really landed.
        assertEquals("first line\nsecond line\nthird line", text(editor(FileViewActivity.class, a.getIntent())).getText().toString());
    }

    @Test
    public void failedMacShowsWholeTextReadOnlyAndWrongOrShortPhraseIsRefused() throws Exception {
        File f = encrypt("notes.txt.cyt", "secret text!", CS);
        byte[] good = Files.readAllBytes(f.toPath());
        byte[] badMac = Arrays.copyOf(good, good.length);
        badMac[8] ^= 1; // the header's MAC
        Files.write(f.toPath(), badMac);
        FileViewActivity a = viewFromBrowser("notes.txt.cyt");
        // After the MAC warning the text is still shown, but read-only and with Save disabled.
        waitForDialog(a.getString(R.string.dialog_mac_message, "notes.txt.cyt"));
        assertEquals("secret text!", text(a).getText().toString());
        assertFalse(text(a).isEnabled());
        assertFalse(menu(a).findItem(R.id.menu_file_view_save).isEnabled());
        clickAlert(Dialog.BUTTON_POSITIVE);

        Files.write(f.toPath(), Arrays.copyOfRange(good, 16, good.length)); // no header, so no MAC to match
        a.findViewById(R.id.file_view_refresh).performClick();
        waitForDialog(a.getString(R.string.dialog_mac_message, "notes.txt.cyt"));
        assertEquals("secret text!", text(a).getText().toString());
        clickAlert(Dialog.BUTTON_POSITIVE);

        Files.write(f.toPath(), good);
        TextView phrase = a.findViewById(R.id.key_phrase_view_key_phrase);
        // A wrong phrase still produces text, but not the original, and leaves it read-only.
        phrase.setText("another phrase, long enough as well");
        a.findViewById(R.id.file_view_refresh).performClick();
        waitForDialog(a.getString(R.string.dialog_mac_message, "notes.txt.cyt"));
        assertNotEquals("secret text!", text(a).getText().toString());
        assertFalse(text(a).isEnabled());
        clickAlert(Dialog.BUTTON_POSITIVE);

        // A phrase that is too short is refused before decrypting, so the text stays empty and
        // disabled.
        phrase.setText("too short");
        a.findViewById(R.id.file_view_refresh).performClick();
        waitForDialog(a.getString(R.string.error_key_phrase_length, 24));
        assertEquals("", text(a).getText().toString());
        assertFalse(text(a).isEnabled());
    }

    @Test
    public void newFileFromBrowserIsSavedUnderTheGivenName() throws Exception {
        // An existing file lets the test check that its name is refused without overwriting it.
        File existing = encrypt("notes.txt.cyt", "old", CS);
        FileViewActivity a = editor(FileViewActivity.class,
                fromBrowser(browser -> shadowOf(browser).clickMenuItem(R.id.menu_file_view_new)));
        assertEquals(a.getString(R.string.file_view_name), a.getTitle().toString());
        assertEquals("", text(a).getText().toString());
        // A new file shows the key phrase view; the plain fruit.txt below hides it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.key_phrase_view_key_phrase).getVisibility());

        text(a).setText("fresh text");
        // Choosing the key code page must keep the text already typed.
        a.findViewById(R.id.key_phrase_view_set_code_page).performClick();
        chooseCharset(CS);
        assertEquals("fresh text", text(a).getText().toString());
        assertTrue(menu(a).findItem(R.id.menu_file_view_save).isEnabled());
        shadowOf(a).clickMenuItem(R.id.menu_file_view_save);
        // Save on a new file asks for a name, prefilled with makeDefaultNewFileName().
        waitForDialog(FileViewActivity.makeDefaultNewFileName());
        typeInDialog("notes.txt.cyt");
        click(ButtonType.POSITIVE);
        waitForDialog(a.getString(R.string.input_file_name_message_exists_do_you_want_to_overwrite));
        // Declining the overwrite returns to the name prompt, where a new name is typed.
        click(ButtonType.NEGATIVE);
        typeInDialog("memo.txt.cyt");
        click(ButtonType.POSITIVE);
        waitFor("saved", () -> ShadowToast.showedToast(a.getString(R.string.file_saved_message)));
        assertEquals("fresh text", decrypt(new File(root, "memo.txt.cyt")));
        // The refused name keeps its old contents.
        assertEquals("old", decrypt(existing));
        waitFor("title", () -> "memo.txt.cyt".equals(a.getTitle().toString()));
    }

    @Test
    public void queryHighlightsMatchesFillsSuggestionsAndGoesToTheLine() throws Exception {
        String fruit = "apple pie\nbanana\ngreen apples and pineapple\n";
        write(new File(root, "fruit.txt"), fruit);
        FileViewActivity a = viewFromBrowser("fruit.txt");
        assertEquals(fruit, text(a).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.key_phrase_view_key_phrase).getVisibility());
        SearchView search = (SearchViewAdv) menu(a).findItem(R.id.menu_file_view_search).getActionView();

        search.setQuery("apple", false);
        idle();
        Spannable spans = text(a).getText();
        // The three matches of "apple" start at 0, at 23 in "apples" (10 + 7 + 6), and at 38
        // inside "pineapple" (34 + 4).
        int[] starts = {0, fruit.indexOf("apples"), fruit.indexOf("pineapple") + 4};
        ForegroundColorSpan[] found = spans.getSpans(0, spans.length(), ForegroundColorSpan.class);
        assertEquals(3, found.length);
        for (ForegroundColorSpan span : found) {
            assertTrue(Arrays.stream(starts).anyMatch(s -> s == spans.getSpanStart(span)));
        }
        Cursor c = a.getContentResolver().query(Uri.parse(
                "content://com.jt18565.kyss.ContextSuggestionsProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/apple"),
                null, null, null, null);
        assertEquals(3, c.getCount());
        assertTrue(c.moveToPosition(1));
        assertEquals("apples", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("Line 3: green apples and pineapple", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));

        // The suggestion drop-down hands a picked row to the listener.
        SearchView.OnSuggestionListener pick = ReflectionHelpers.getField(search, "mOnSuggestionListener");
        // Picking row 2, the match inside "pineapple", selects 38..43 and removes the highlight
        // spans.
        assertTrue(pick.onSuggestionClick(2));
        idle();
        assertEquals(starts[2], text(a).getSelectionStart());
        assertEquals(starts[2] + 5, text(a).getSelectionEnd());
        assertEquals(0, spans.getSpans(0, spans.length(), ForegroundColorSpan.class).length);

        // Submitting the query moves the selection to the first match. The provider's root URI
        // then returns no rows.
        search.setQuery("banana", true);
        idle();
        assertEquals(fruit.indexOf("banana"), text(a).getSelectionStart());
        assertEquals(0, a.getContentResolver().query(Uri.parse("content://com.jt18565.kyss.ContextSuggestionsProvider"),
                null, null, null, null).getCount());
    }

    @Test
    public void unsavedChangesAskToSaveOnBackNewAndUp() throws Exception {
        File f = encrypt("notes.txt.cyt", "kept", CS);
        FileViewActivity a = viewFromBrowser("notes.txt.cyt");
        text(a).append(" edited");
        // Back with unsaved edits asks to save; Cancel keeps the screen and the edit.
        a.onBackPressed();
        waitForDialog(a.getString(R.string.save_file_message));
        click(ButtonType.NEUTRAL); // Cancel
        assertFalse(a.isFinishing());
        assertEquals("kept edited", text(a).getText().toString());

        // New with unsaved edits asks too. No discards the edit, clears the screen and leaves the
        // file unchanged.
        shadowOf(a).clickMenuItem(R.id.menu_file_view_new);
        waitForDialog(a.getString(R.string.save_file_message));
        click(ButtonType.NEGATIVE); // No
        waitFor("new file", () -> a.getString(R.string.file_view_name).equals(a.getTitle().toString()));
        assertEquals("", text(a).getText().toString());
        assertEquals("kept", decrypt(f));

        text(a).setText("draft");
        // Up asks as well. Yes leads to the name prompt, then the file is saved and the activity
        // finishes.
        shadowOf(a).clickMenuItem(android.R.id.home);
        waitForDialog(a.getString(R.string.save_file_message));
        click(ButtonType.POSITIVE); // Yes
        typeInDialog("draft.txt.cyt");
        click(ButtonType.POSITIVE);
        waitFor("finish", a::isFinishing);
        assertEquals("draft", decrypt(new File(root, "draft.txt.cyt")));
    }

    @Test
    public void codePagesRereadTheTextAndPhraseShowsOnDemand() throws Exception {
        Charset cp1251 = Charset.forName("windows-1251");
        // Windows-1251 bytes read with the default charset do not give back the word until the
        // code page is chosen.
        Files.write(new File(root, "cp.txt").toPath(), "Привет".getBytes(cp1251));
        // Encrypted with a UTF-16LE key, so opening it under the default key charset fails the MAC
        // check.
        encrypt("wide.txt.cyt", "wide key", Charset.forName("UTF-16LE"));
        FileViewActivity a = viewFromBrowser("cp.txt");
        assertNotEquals("Привет", text(a).getText().toString());
        shadowOf(a).clickMenuItem(R.id.menu_file_view_code_page);
        chooseCharset(cp1251);
        assertEquals("Привет", text(a).getText().toString());

        FileViewActivity b = viewFromBrowser("wide.txt.cyt");
        waitForDialog(b.getString(R.string.dialog_mac_message, "wide.txt.cyt"));
        clickAlert(Dialog.BUTTON_POSITIVE);
        // Setting the key code page to UTF-16LE rereads the file, which now decrypts, turns
        // editable and shows the charset name.
        b.findViewById(R.id.key_phrase_view_set_code_page).performClick();
        chooseCharset(Charset.forName("UTF-16LE"));
        assertEquals("wide key", text(b).getText().toString());
        assertTrue(text(b).isEnabled());
        assertEquals("UTF-16LE", ((TextView) b.findViewById(R.id.key_phrase_view_code_page_name)).getText().toString());

        TextView phrase = b.findViewById(R.id.key_phrase_view_key_phrase);
        // Show key toggles the password variation off, and a second tap puts it back.
        b.findViewById(R.id.key_phrase_view_show_key).performClick();
        assertEquals(0, phrase.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        b.findViewById(R.id.key_phrase_view_show_key).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, phrase.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private static void chooseCharset(Charset charset) {
        waitFor("charsets", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The item index comes from availableCharsets' key order; the test takes the dialog to
        // list charsets in that same order.
        String[] names = Charset.availableCharsets().keySet().toArray(new String[0]);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Arrays.asList(names).indexOf(charset.name()));
        clickAlert(Dialog.BUTTON_POSITIVE);
        settle(100);
    }

    @Test
    public void externalViewerOpensAndSavesUnderTheFileTaskIcon() throws Exception {
        File f = encrypt("notes.txt.cyt", "widget text", CS);
        // An EDIT intent with a file URI, as from outside the browser. The extra hides the New
        // menu item.
        Intent widget = new Intent(Intent.ACTION_EDIT, Uri.fromFile(f))
                .setClass(RuntimeEnvironment.getApplication(), ExternalFileViewActivity.class)
                .putExtra("com.jt18565.kyss.HideNewButton", true);
        ExternalFileViewActivity a = startAgreed(ExternalFileViewActivity.class, widget).get();
        assertEquals("widget text", text(a).getText().toString());
        // Read by reflection: the task shows the file name as its label and carries an icon.
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(a, "mTaskDescription");
        assertEquals("notes.txt.cyt", task.getLabel());
        assertNotNull(task.getIcon());
        assertFalse(menu(a).findItem(R.id.menu_file_view_new).isVisible());

        text(a).setText("widget text, edited");
        save(a);
        assertEquals("widget text, edited", decrypt(f));
    }
}
