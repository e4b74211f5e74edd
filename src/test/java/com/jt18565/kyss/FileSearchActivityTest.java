/*
 * Robolectric tests that drive the file search screen end to end against a temporary tree of
 * files. makeFiles writes files with known names, sizes and modification times into root and its
 * sub folder. Each test opens the search activity, fills the conditions fragment and runs the
 * search through search(). That helper clicks Search, waits until the progress view is GONE and
 * returns the listed files as a set, which is compared with a set built by files(). Every started
 * controller is kept in controllers, so closeScreens can tear each one down and clear the stored
 * key phrase after every test.
 */
package com.jt18565.kyss;

import static com.jt18565.kyss.AppTestSupport.browseIntent;
import static com.jt18565.kyss.AppTestSupport.holds;
import static com.jt18565.kyss.AppTestSupport.click;
import static com.jt18565.kyss.AppTestSupport.clickAlert;
import static com.jt18565.kyss.AppTestSupport.dialogWith;
import static com.jt18565.kyss.AppTestSupport.idle;
import static com.jt18565.kyss.AppTestSupport.list;
import static com.jt18565.kyss.AppTestSupport.openRow;
import static com.jt18565.kyss.AppTestSupport.setKeyPhrase;
import static com.jt18565.kyss.AppTestSupport.settle;
import static com.jt18565.kyss.AppTestSupport.startAgreed;
import static com.jt18565.kyss.AppTestSupport.tick;
import static com.jt18565.kyss.AppTestSupport.waitFor;
import static com.jt18565.kyss.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.vidget.CalendarView;
import com.jt18565.kyss.fs.search.FoundFilesListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class FileSearchActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Each controller a test starts is added here so that closeScreens pauses, stops and destroys
     * it. JUnit runs that even when the test fails.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private File root;
    private File sub;

    @Before
    public void makeFiles() throws Exception {
        root = temp.newFolder("root");
        sub = new File(root, "sub");
        write(new File(root, "a$b.txt"), "dollar a");
        write(new File(sub, "c$d.txt"), "dollar c");
        write(new File(root, "notes.txt"), "notes");
        // The sizes sit one byte either side of the 1000 and 5000 bounds used in
        // sizeBoundsAreInclusiveAndSkipFolders: 999 and 5001 must be excluded, 1000 and 5000 kept.
        write(new File(sub, "s999.bin"), "x".repeat(999));
        write(new File(root, "s1000.bin"), "x".repeat(1000));
        write(new File(sub, "s5000.bin"), "x".repeat(5000));
        write(new File(root, "s5001.bin"), "x".repeat(5001));
        // files(root, sub) expands both folders to their plain files only, seven in all, so the
        // sub folder itself keeps its own time. Every file starts at 10 Jan 09:00 before the three
        // overrides below.
        for (File f : files(root, sub)) {
            f.setLastModified(day(2020, 1, 10, 9));
        }
        // notes.txt is the only file inside 1 Feb to 15 Feb. Its 15:00 time is after midnight on
        // the 15th, and s999.bin at 31 Jan 23:00 falls just before the range, so the date test
        // checks both ends.
        new File(root, "notes.txt").setLastModified(day(2020, 2, 15, 15));
        new File(sub, "c$d.txt").setLastModified(day(2020, 3, 20, 9));
        new File(sub, "s999.bin").setLastModified(day(2020, 1, 31, 23));
    }

    @After
    public void closeScreens() throws Exception {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        // Clears the phrase that setKeyPhrase or other tests stored, so it cannot carry into the
        // next test.
        PropertiesProvider.removeValue(KeyPhraseProperty.getInstance(0));
    }

    @Test
    public void browserOpensSearchAndMaskFindsNamesWithDollar() {
        // The search is reached the way a user reaches it: through the browser's menu, opened on
        // root.
        ActivityController<FileBrowserActivity> browser = startAgreed(FileBrowserActivity.class, browseIntent(root));
        controllers.add(browser);
        shadowOf(browser.get()).clickMenuItem(R.id.menu_file_browser_search);
        Intent intent = shadowOf(browser.get()).getNextStartedActivity();
        assertEquals(FileSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        // The search activity is built from the exact intent the browser started, so the folder it
        // searches comes from the browser.
        ActivityController<FileSearchActivity> c = Robolectric.buildActivity(FileSearchActivity.class, intent).setup();
        controllers.add(c);
        FileSearchActivity a = c.get();
        idle();
        // Before any input, only the conditions fragment is present, found by its tag.
        assertNotNull(a.getFragmentManager().findFragmentByTag(a.getString(R.string.search_fragment_tag)));

        // nothing set: the error dialog, no search
        a.findViewById(R.id.search_conditions_search).performClick();
        waitFor("error dialog", () -> dialogWith(ButtonType.NEUTRAL.getId()) != null);
        assertTrue(holds(dialogWith(ButtonType.NEUTRAL.getId()).getWindow().getDecorView(), a.getString(R.string.search_conditions_err_msg)));
        click(ButtonType.NEUTRAL);
        // With the conditions rejected, no results fragment was shown, so its list view does not
        // exist.
        assertNull(a.findViewById(R.id.search_results_file_list));

        // plain text is matched anywhere in the name, case-insensitively
        ((TextView) a.findViewById(R.id.search_conditions_mask)).setText("B.T");
        // Of the seven files, only a$b.txt contains "b.t" when case is ignored. Finding it
        // confirms that the search also reached nothing wrong in sub.
        assertEquals(files(new File(root, "a$b.txt")), search(a));
        assertEquals(a.getString(R.string.search_results_items_found, 1),
                ((TextView) a.findViewById(R.id.search_results_items_found)).getText().toString());

        // Back returns to the conditions (Robolectric's onBackPressed only finishes, so pop as the framework does)
        assertTrue(a.getFragmentManager().popBackStackImmediate());
        idle();
        // Switches the field to mask mode. The test expects a$b.txt from root and c$d.txt from sub
        // but not notes.txt, so '$' is taken literally and each '?' stands for one character.
        a.findViewById(R.id.search_conditions_use_mask_value).performClick();
        ((TextView) a.findViewById(R.id.search_conditions_mask)).setText("?$?.txt");
        assertEquals(files(new File(root, "a$b.txt"), new File(sub, "c$d.txt")), search(a));
    }

    @Test
    public void sizeBoundsAreInclusiveAndSkipFolders() {
        FileSearchActivity a = open();
        a.findViewById(R.id.search_conditions_size_value).performClick();
        // Turning size on reveals the table holding the from and to fields.
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_conditions_size_table).getVisibility());
        ((TextView) a.findViewById(R.id.search_conditions_size_from_value)).setText("1000");
        ((TextView) a.findViewById(R.id.search_conditions_size_to_value)).setText("5000");
        assertEquals(files(new File(root, "s1000.bin"), new File(sub, "s5000.bin")), search(a));
    }

    @Test
    public void dateBoundsFromTheCalendarTakeTheWholeLastDay() {
        FileSearchActivity a = open();
        a.findViewById(R.id.search_conditions_modif_date_value).performClick();
        // The to day is given at 00:00, yet notes.txt at 15:00 that day must still be found.
        pickDate(a, R.id.search_conditions_modif_date_from_value, day(2020, 2, 1, 0));
        pickDate(a, R.id.search_conditions_modif_date_to_value, day(2020, 2, 15, 0));
        assertEquals(files(new File(root, "notes.txt")), search(a));
    }

    @Test
    public void stopEndsTheWalk() throws Exception {
        // 900 files, each in its own folder d0..d29/e0..e29, give the walk enough work that Stop
        // can land before it ends.
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < 30; j++) {
                write(new File(root, "d" + i + "/e" + j + "/f.dat"), "f");
            }
        }
        FileSearchActivity a = open();
        ((TextView) a.findViewById(R.id.search_conditions_mask)).setText(".dat");
        // run the main queue only up to the search start, so the walk has no time to end
        startUntilStopShows(a);
        View stop = a.findViewById(R.id.search_results_stop);
        stop.performClick();
        waitFor("search end", () -> a.findViewById(R.id.search_progress).getVisibility() == View.GONE);
        settle(300);
        assertEquals(View.GONE, stop.getVisibility());
        assertTrue(results(a).getCount() < 900);
    }

    @Test
    public void stopAfterTheWalkEndedLeavesTheNextSearchFree() {
        FileSearchActivity a = open();
        ((TextView) a.findViewById(R.id.search_conditions_mask)).setText("$");
        startUntilStopShows(a);
        // the walk ends while its results still wait on the main queue, then Stop is tapped
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && pool.getActiveCount() > 0; i++) {
            AppTestSupport.sleep(20);
        }
        a.findViewById(R.id.search_results_stop).performClick();
        idle();
        // Back to the conditions and a fresh search: a Stop that came after the walk ended must
        // not block or empty the next search.
        assertTrue(a.getFragmentManager().popBackStackImmediate());
        idle();
        assertEquals(files(new File(root, "a$b.txt"), new File(sub, "c$d.txt")), search(a));
    }

    @Test
    public void copiesSelectedFilesToTheChosenFolderAndKeepsTheKeyPhrase() throws Exception {
        FileSearchActivity a = open();
        setKeyPhrase(a, "a key phrase of 33 characters !!!");
        ((TextView) a.findViewById(R.id.search_conditions_mask)).setText("$");
        search(a);
        // Copy is disabled while nothing is ticked and enabled once Select all has ticked every
        // row.
        assertFalse(menu(a).findItem(R.id.menu_search_copy).isEnabled());
        a.findViewById(R.id.search_results_select_all).performClick();
        assertTrue(menu(a).findItem(R.id.menu_search_copy).isEnabled());
        shadowOf(a).clickMenuItem(R.id.menu_search_copy);

        // the app's own browser picks the folder, and Done hands it back
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        File dest = temp.newFolder("dest");
        // START_DIR points the picker at the temp root, where dest is listed, so openRow can enter
        // it.
        PropertiesProvider.putValue(a, "KYSS.properties", KyssConstants.START_DIR, temp.getRoot().getPath());
        ActivityController<FileBrowserActivity> picker = Robolectric.buildActivity(FileBrowserActivity.class, chooser).setup();
        controllers.add(picker);
        openRow(list(picker.get()), "dest");
        picker.get().findViewById(R.id.file_browser_done).performClick();
        // Hands the picker's result intent back as the result for the chooser request, which
        // starts the copy.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        File one = new File(dest, "a$b.txt");
        File two = new File(dest, "c$d.txt");
        // 8 is the byte length of "dollar a" and of "dollar c", so both copies are complete.
        waitFor("copies", () -> one.length() == 8 && two.length() == 8);
        assertEquals("dollar c", new String(Files.readAllBytes(two.toPath()), "UTF-8"));
        // The copy leaves the source in place.
        assertTrue(new File(sub, "c$d.txt").exists());
        // the paste clears the selection: with a file ticked again, the phrase still lets Encrypt on
        tick(results(a), "a$b.txt");
        assertTrue(menu(a).findItem(R.id.menu_search_encode).isEnabled());
    }

    @Test
    public void deletesOnlyTheSelectedFileAndItsRow() {
        FileSearchActivity a = open();
        ((TextView) a.findViewById(R.id.search_conditions_mask)).setText("$");
        search(a);
        FoundFilesListView list = results(a);
        // Only rows on screen have child views, so child i is matched against position
        // firstVisible + i.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i).equals(new File(root, "a$b.txt"))) {
                list.getChildAt(i).findViewById(R.id.file_item_view_file_check).performClick();
            }
        }
        idle();
        assertEquals(files(new File(root, "a$b.txt")), new HashSet<>(list.getSelectedFiles()));
        shadowOf(a).clickMenuItem(R.id.menu_search_delete);
        click(ButtonType.POSITIVE);
        waitFor("deletion", () -> !new File(root, "a$b.txt").exists());
        assertTrue(new File(sub, "c$d.txt").exists());
        // The list shrinks from two rows to one once the deleted file's row is dropped.
        waitFor("row gone", () -> list.getCount() == 1);
    }

    @Test
    public void aResultDeletedAboveTheShownRowsShiftsThemWithTheList() throws Exception {
        for (int i = 0; i < 120; i++) {
            write(new File(root, "many/m" + i + ".lst"), "m");
        }
        FileSearchActivity a = open();
        ((TextView) a.findViewById(R.id.search_conditions_mask)).setText(".lst");
        search(a);
        FoundFilesListView list = results(a);
        // Scrolls to the last row and records all 120 items in order before anything changes.
        list.setSelection(119);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            rows.add(list.getItemAtPosition(i));
        }
        idle();
        // The file at position 10 is deleted straight from disk, not through the app. Its row must
        // still disappear, and the former last row (119) must now sit at 118.
        assertTrue(((File) rows.get(10)).delete());
        waitFor("row gone", () -> list.getCount() == 119);
        assertEquals(rows.get(119), list.getItemAtPosition(118));
    }

    @Test
    public void encryptsEachSelectedFileBesideItsSource() throws Exception {
        // The phrase is stored before the activity opens, so Encrypt is available without typing
        // one.
        PropertiesProvider.putValue(KeyPhraseProperty.getInstance(0), "a key phrase of thirty characters");
        FileSearchActivity a = open();
        ((TextView) a.findViewById(R.id.search_conditions_mask)).setText("$");
        search(a);
        a.findViewById(R.id.search_results_select_all).performClick();
        assertTrue(menu(a).findItem(R.id.menu_search_encode).isEnabled());
        shadowOf(a).clickMenuItem(R.id.menu_search_encode);
        // Each encrypted copy is the source name plus ".cyt" in the source's own folder. More than
        // 8 bytes means more than the 8-byte plain text.
        File one = new File(root, "a$b.txt.cyt");
        File two = new File(sub, "c$d.txt.cyt");
        waitFor("encrypted files", () -> one.length() > 8 && two.length() > 8);
        settle(300);
        File back = new File(temp.getRoot(), "back.txt");
        a.getEncrypter().decryptFile(two.getPath(), back.getPath(), null, 0, 0);
        assertEquals("dollar c", new String(Files.readAllBytes(back.toPath()), "UTF-8"));
    }

    /**
     * Starts the search activity directly on root and registers its controller for teardown.
     */
    private FileSearchActivity open() {
        ActivityController<FileSearchActivity> c = startAgreed(FileSearchActivity.class, browseIntent(root));
        controllers.add(c);
        return c.get();
    }

    /** Starts the search and runs the main queue only until the task has started and Stop shows. */
    private static void startUntilStopShows(FileSearchActivity a) {
        a.findViewById(R.id.search_conditions_search).performClick();
        // The stop view is looked up again on each pass because it is null until the results
        // fragment exists. runOneTask runs one main-looper message at a time, so queued work is
        // not drained past this point.
        while (a.findViewById(R.id.search_results_stop) == null
                || a.findViewById(R.id.search_results_stop).getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Starts the search and waits for its end; returns the files listed. */
    private static Set<File> search(FileSearchActivity a) {
        a.findViewById(R.id.search_conditions_search).performClick();
        // idle lets the results fragment appear before the wait on its progress view begins.
        idle();
        waitFor("search end", () -> a.findViewById(R.id.search_progress).getVisibility() == View.GONE);
        settle(300);
        FoundFilesListView list = results(a);
        // A set makes the comparison independent of row order.
        Set<File> found = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            found.add((File) list.getItemAtPosition(i));
        }
        return found;
    }

    private static FoundFilesListView results(Activity a) {
        return a.findViewById(R.id.search_results_file_list);
    }

    /** The options menu as the activity and its fragments prepare it. */
    private static Menu menu(FileSearchActivity a) {
        // PopupMenu only supplies an empty Menu. Running the panel create and prepare calls builds
        // it as the framework would, fragments included, so enabled states reflect the current
        // selection.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.fragment_container)).getMenu();
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Opens the calendar of a date field, moves it to the day and confirms. */
    private static void pickDate(FileSearchActivity a, int field, long millis) {
        a.findViewById(field).performClick();
        waitFor("calendar", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Sets the day directly on the CalendarView found inside the dialog, then confirms with
        // the positive button.
        calendar(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setDateSet(millis);
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        // A non-empty field shows the confirmed date was written back to the condition.
        assertFalse(((TextView) a.findViewById(field)).getText().toString().isEmpty());
    }

    /**
     * Depth-first search of the view tree; returns the first CalendarView or null if there is
     * none.
     */
    private static CalendarView calendar(View v) {
        if (v instanceof CalendarView) {
            return (CalendarView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CalendarView found = calendar(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static long day(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds, so only the given parts
        // set the time in the default time zone.
        c.clear();
        // Calendar months are 0-based, so month 2 here becomes FEBRUARY.
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** The plain files of these folders, or the given files. */
    private static Set<File> files(File... given) {
        Set<File> set = new HashSet<>();
        for (File f : given) {
            if (f.isDirectory()) {
                // listFiles with File::isFile is not recursive and skips folders, so files(root)
                // gives root's four plain files only.
                set.addAll(Arrays.asList(f.listFiles(File::isFile)));
            } else {
                set.add(f);
            }
        }
        return set;
    }
}
