/*
 * Covers three screens: settings, whose stored values the browser follows after a restart, the
 * help guide taken from a raw resource, and the log view. names reads file names in adapter order
 * so sort order can be compared as a list. texts flattens a view tree into lines so a dialog's
 * message can be searched. Tests check both what the screens show and what ends up in
 * KYSS.properties through PropertiesProvider.
 */
package com.jt18565.kyss;

import static com.jt18565.kyss.AppTestSupport.browseIntent;
import static com.jt18565.kyss.AppTestSupport.idle;
import static com.jt18565.kyss.AppTestSupport.settle;
import static com.jt18565.kyss.AppTestSupport.startAgreed;
import static com.jt18565.kyss.AppTestSupport.waitFor;
import static com.jt18565.kyss.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.kyss.fs.fileview.FileListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpLogViewTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Item order is the adapter's, including the leading ".." entry.
     */
    private static List<String> names(FileListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((File) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /**
     * Walks depth-first. Each TextView, buttons included since Button extends TextView, adds its
     * text and a newline, and other leaves add nothing.
     */
    private static String texts(View view) {
        if (view instanceof ViewGroup) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            return all.toString();
        }
        return view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
    }

    @Test
    public void changedSettingsAreStoredAndFollowedByTheBrowserAndABadNumberIsRefused() throws Exception {
        File root = temp.newFolder("root");
        new File(root, "sub").mkdir();
        write(new File(root, "a.txt"), "a");
        write(new File(root, "b.txt"), "b");
        write(new File(root, ".hidden"), "h");
        ActivityController<FileBrowserActivity> browser = startAgreed(FileBrowserActivity.class, browseIntent(root));
        FileListView list = browser.get().findViewById(R.id.file_browser_list);
        // Default listing: "..", then folders before files, names ascending, and .hidden not
        // shown.
        assertEquals(List.of("..", "sub", "a.txt", "b.txt"), names(list));

        shadowOf(browser.get()).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        browser.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Spinner sortBy = settings.findViewById(R.id.settings_explorer_sort_by_value);
        View caseSensitive = settings.findViewById(R.id.settings_explorer_sort_by_casesencitive_value);
        // Sorting by size disables case sensitivity, and sorting by name enables it again. idle
        // lets the spinner's listener run first.
        sortBy.setSelection(KyssConstants.SortBy.SIZE);
        idle();
        assertFalse(caseSensitive.isEnabled());
        sortBy.setSelection(KyssConstants.SortBy.NAME);
        idle();
        assertTrue(caseSensitive.isEnabled());
        settings.findViewById(R.id.settings_explorer_show_hidden_value).performClick();
        // Both clicks toggle: hidden files turn on and ascending order turns off.
        settings.findViewById(R.id.settings_explorer_sort_asc_value).performClick();
        ((Spinner) settings.findViewById(R.id.settings_explorer_folders_place_value))
                .setSelection(KyssConstants.FoldersPlace.BOTTOM);
        EditText retention = settings.findViewById(R.id.settings_cryptography_kp_retention_value);
        // Zero is refused by the retention check.
        retention.setText("0");

        settings.findViewById(R.id.settings_ok).performClick();
        // The refusal shows an error dialog naming the retention field and the whole-number rule.
        // The screen stays open, and show-hidden is not stored, so nothing from that attempt is
        // saved.
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(texts(error.getWindow().getDecorView()).contains(
                settings.getString(R.string.error_setting_message, settings.getString(
                        R.string.settings_cryptography_kp_retention_title),
                        settings.getString(R.string.error_setting_int_number))));
        assertFalse(settings.isFinishing());
        assertFalse(PropertiesProvider.getValue(settings, "KYSS.properties", KyssConstants.SETTING_SHOW_HIDDEN_FILES,
                false));
        error.dismiss();

        // 20 is accepted and read back as a short.
        retention.setText("20");
        settings.findViewById(R.id.settings_ok).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(PropertiesProvider.getValue(settings, "KYSS.properties", KyssConstants.SETTING_SHOW_HIDDEN_FILES,
                false));
        assertEquals(Short.valueOf((short) 20), PropertiesProvider.getValue(settings, "KYSS.properties",
                KyssConstants.SHARED_KEY_PHRASE_RETENTION, (short) 0));

        browser.restart().resume();
        settle(200);
        // After the restart the list is in descending name order with folders last: b.txt, a.txt,
        // then .hidden since '.' sorts before letters, then sub. ".." stays first.
        assertEquals(List.of("..", "b.txt", "a.txt", ".hidden", "sub"), names(list));
    }

    @Test
    public void helpIsExtractedOnceAndOpensTheGuideAtItsAnchor() throws Exception {
        FileBrowserActivity browser = startAgreed(FileBrowserActivity.class, browseIntent(temp.getRoot())).get();
        shadowOf(browser).clickMenuItem(R.id.menu_help);
        // The one-element array lets the lambda keep the intent it found.
        Intent[] viewer = new Intent[1];
        waitFor("help viewer", () -> (viewer[0] = shadowOf(browser).getNextStartedActivity()) != null);
        File guide = new File(browser.getHelpFilePath());
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        // The viewer gets a file URI of the extracted guide followed by an empty fragment.
        assertEquals("file://" + guide.getPath() + "#", viewer[0].getData().toString());
        String html = new String(Files.readAllBytes(guide.toPath()), "UTF-8");
        for (String anchor : new String[] {"KeyPhrase", "CreateNewTXTCYT", "SearchConditions", "SearchAttributes",
                "SearchResults", "AppWidget", "WidgetConfigurer"}) {
            assertTrue(anchor, html.contains("id=\"" + anchor + "\""));
        }
        // The CRC32 of the raw resource must equal the checksum stored when the guide was written.
        CRC32 crc = new CRC32();
        try (InputStream in = browser.getResources().openRawResource(R.raw.html)) {
            crc.update(in.readAllBytes());
        }
        assertEquals(Long.valueOf(crc.getValue()), PropertiesProvider.getValue(browser, "KYSS.properties",
                KyssConstants.HELP_RESOURCE_CHECK_SUM, 0L));

        // The guide is overwritten and help is opened again. The URI is the same, there is only
        // one new start, and the file still says "kept", so it is not extracted again while the
        // checksum matches.
        write(guide, "kept");
        shadowOf(browser).clickMenuItem(R.id.menu_help);
        assertEquals(viewer[0].getData(), shadowOf(browser).getNextStartedActivity().getData());
        settle(200);
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals("kept", new String(Files.readAllBytes(guide.toPath()), "UTF-8"));
    }

    @Test
    public void logViewShowsTheAppsEventLinesLoggedAfterItOpened() throws Exception {
        LogViewActivity logView = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        TextView text = logView.findViewById(R.id.log_view_text);
        // nanoTime makes the name unique, so a matching line can only come from this run.
        String name = "logged-" + System.nanoTime() + ".txt";
        write(new File(temp.getRoot(), name), "x");
        FileBrowserActivity browser = startAgreed(FileBrowserActivity.class, browseIntent(temp.getRoot())).get();
        FileListView list = browser.findViewById(R.id.file_browser_list);
        // Positions from names are adapter positions, as performItemClick expects.
        shadowOf(list).performItemClick(names(list).indexOf(name));
        waitFor("logged line", () -> text.getText().toString().contains("I/KYSS_event: onOpenFile: mime=text/plain file="
                + name));
        // The log view's own onCreate line is absent, so lines logged earlier than that are not
        // shown.
        assertFalse(text.getText().toString().contains("LogViewActivity:onCreate"));
    }
}
