/*
 * Robolectric tests that drive the file browser's zip and unzip menu actions, then check the
 * results on disk and in notifications. Before each test, four files are written under a fresh
 * root folder, and each is given a fixed modification time. Each test first works the activity's
 * menu and dialogs, then checks the service intent the activity recorded. runService then plays
 * the system's part by starting TediousTaskService with that intent, and the test checks the
 * written files and the final notification. The order matters: unzipHere yields the intent,
 * runService yields the notification, and assertDone checks where tapping it leads.
 */
package com.jt18565.kyss;

import static com.jt18565.kyss.AppTestSupport.browseIntent;
import static com.jt18565.kyss.AppTestSupport.list;
import static com.jt18565.kyss.AppTestSupport.openRow;
import static com.jt18565.kyss.AppTestSupport.tick;
import static com.jt18565.kyss.AppTestSupport.click;
import static com.jt18565.kyss.AppTestSupport.settle;
import static com.jt18565.kyss.AppTestSupport.startAgreed;
import static com.jt18565.kyss.AppTestSupport.waitFor;
import static com.jt18565.kyss.AppTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.kyss.fs.fileview.FileListView;
import com.jt18565.kyss.serving.TediousTaskExtras;
import com.jt18565.kyss.serving.TediousTaskOverwrites;
import com.jt18565.kyss.serving.TediousTaskService;
import com.jt18565.kyss.serving.TediousTaskServices;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import util.io.file.FileIOMaster;

/** Zip here and unzip here, from the browser menu through TediousTaskService to the files and notifications. */
@RunWith(RobolectricTestRunner.class)
public class ZipUnzipServiceTest {
    /**
     * Gives each test its own empty directory, so archives and extracted files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    /**
     * Tests reach into this list by index: 0 is a.txt, 1 is b.txt and 3 is dir/deep/d.txt.
     */
    private List<File> originals;

    @Before
    public void makeFiles() throws Exception {
        root = temp.newFolder("root");
        // The fixed seed makes a.txt the same on every run. Its repetitive text of at least 30000
        // characters compresses differently at different deflate levels, which the compression
        // test relies on.
        Random random = new Random(6);
        StringBuilder text = new StringBuilder();
        while (text.length() < 30000) {
            text.append("word").append(random.nextInt(400)).append(random.nextBoolean() ? ' ' : '\n');
        }
        originals = Arrays.asList(write(new File(root, "a.txt"), text.toString()), write(new File(root, "b.txt"), "bee"),
                write(new File(root, "dir/c.txt"), "sea"), write(new File(root, "dir/deep/d.txt"), "dee"));
        // Each stamp is 1500000000 s plus i whole days, always an even number of seconds. Zip can
        // therefore store it exactly, and the unzip tests can compare times with assertEquals.
        for (int i = 0; i < originals.size(); i++) {
            // zip keeps times in 2 s steps
            originals.get(i).setLastModified(1500000000000L + i * 86400000L);
        }
    }

    @Test
    public void zipHereQueuesTheSelectionAndTheServiceZipsItAtTheSettingsCompression() throws Exception {
        // LEAST is expected to map to Deflater.BEST_SPEED, which the size check below verifies.
        PropertiesProvider.putValue(app, "KYSS.properties", KyssConstants.SETTING_ZIP_COMPRESSION,
                KyssConstants.Compression.LEAST);
        // A pre-existing root.zip forces the name-clash dialog. The archive only opens as a zip
        // later if the service really overwrote this placeholder text.
        File zip = write(new File(root, "root.zip"), "stale");
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        tick(list(activity), "a.txt", "b.txt", "dir");
        shadowOf(activity).clickMenuItem(R.id.menu_file_browser_zip_here);
        click(ButtonType.POSITIVE); // the default name, "root.zip", exists:
        click(ButtonType.NEUTRAL); // overwrite
        // The toast marks that the activity has finished queuing the task; the service itself has
        // not run yet.
        waitFor("toast", () -> app.getString(R.string.file_msg_zip_done).equals(ShadowToast.getTextOfLatestToast()));

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TediousTaskService.class.getName(), intent.getComponent().getClassName());
        assertEquals(TediousTaskServices.ZIP, intent.getSerializableExtra(TediousTaskExtras.TASK));
        assertEquals(zip.getAbsolutePath(), intent.getStringExtra(TediousTaskExtras.ZIP_DESTINATION));
        assertDone(runService(intent), R.string.service_ntfn_zip_done, R.drawable.zip_notification, zip);

        // Directory entries are skipped so the check holds whether or not the archive stores
        // folders. Entry names are relative to root, the folder that holds the selection.
        try (ZipFile archive = new ZipFile(zip)) {
            TreeSet<String> names = new TreeSet<>();
            for (ZipEntry entry : Collections.list(archive.entries())) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
            assertEquals(new TreeSet<>(Arrays.asList("a.txt", "b.txt", "dir/c.txt", "dir/deep/d.txt")), names);
            byte[] a = Files.readAllBytes(originals.get(0).toPath());
            // Without this guard, the next assertion could pass for a file that compresses to the
            // same size at any level.
            assertNotEquals(deflatedSize(a, Deflater.DEFAULT_COMPRESSION), deflatedSize(a, Deflater.BEST_SPEED));
            // getCompressedSize counts raw deflate bytes only, which is why deflatedSize uses
            // nowrap.
            assertEquals(deflatedSize(a, Deflater.BEST_SPEED), archive.getEntry("a.txt").getCompressedSize());
        }
    }

    @Test
    public void unzipHereElsewhereRestoresContentsAndTimes() throws Exception {
        File zip = archiveOfOriginals();
        File out = new File(root, "out");
        out.mkdir();
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        tick(list(activity), zip.getName());
        // Marks the ticked archive as the source, then openRow moves the browser into out, which
        // becomes the destination.
        shadowOf(activity).clickMenuItem(R.id.menu_file_browser_select_to_unzip);
        openRow(list(activity), "out");
        // POSITIVE is the answer that must become OVERWRITE_ALL in the intent.
        Intent intent = unzipHere(activity, ButtonType.POSITIVE);
        assertEquals(zip.getAbsolutePath(), intent.getStringExtra(TediousTaskExtras.UNZIP_SOURCE));
        assertEquals(out.getAbsolutePath(), intent.getStringExtra(TediousTaskExtras.UNZIP_DESTINATION));
        assertEquals(TediousTaskOverwrites.OVERWRITE_ALL, intent.getSerializableExtra(TediousTaskExtras.UNZIP_OVERWRITE));
        assertDone(runService(intent), R.string.service_ntfn_unzip_done, R.drawable.unzip_notification, out);

        for (File original : originals) {
            // Maps, for example, root/dir/deep/d.txt to out/dir/deep/d.txt.
            File copy = new File(out, root.toPath().relativize(original.toPath()).toString());
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
            assertEquals(original.getName(), original.lastModified(), copy.lastModified());
        }
    }

    @Test
    public void unzipSkippingExistingFilesLeavesThemAndTheirTimesAndRestoresTheMissing() throws Exception {
        File zip = archiveOfOriginals();
        // b now differs from the archived copy in both content and time, so a skipped overwrite
        // can be told apart from a restored one.
        File b = write(originals.get(1), "changed");
        b.setLastModified(1400000000000L);
        File d = originals.get(3);
        long dTime = d.lastModified();
        // Only the file goes; dir/deep stays, so the unzip must recreate just d.txt.
        d.delete();
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        tick(list(activity), zip.getName());
        // With no destination chosen, the unzip targets the folder being browsed, root, where
        // b.txt and d.txt live.
        Intent intent = unzipHere(activity, ButtonType.NEUTRAL);
        assertEquals(TediousTaskOverwrites.SKIP_ALL, intent.getSerializableExtra(TediousTaskExtras.UNZIP_OVERWRITE));
        assertDone(runService(intent), R.string.service_ntfn_unzip_done, R.drawable.unzip_notification, root);

        assertEquals("changed", new String(Files.readAllBytes(b.toPath()), "UTF-8"));
        assertEquals(1400000000000L, b.lastModified());
        assertEquals("dee", new String(Files.readAllBytes(d.toPath()), "UTF-8"));
        assertEquals(dTime, d.lastModified());
    }

    @Test
    public void anEntryLeadingOutOfTheTargetFailsTheUnzipAndWritesNothingThere() throws Exception {
        // The single entry's name climbs one level above the folder it is unzipped into. Unzipped
        // into root, it would land in root's parent.
        File zip = new File(root, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("out".getBytes("UTF-8"));
        }
        FileBrowserActivity activity = startAgreed(FileBrowserActivity.class, browseIntent(root)).get();
        tick(list(activity), zip.getName());
        Notification failed = runService(unzipHere(activity, ButtonType.POSITIVE));

        assertEquals(app.getString(R.string.service_ntfn_unzip_failed), failed.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.unzip_notification_error, failed.getSmallIcon().getResId());
        // A failed task's notification has no tap action, unlike the ones checked by assertDone.
        assertNull(failed.contentIntent);
        assertFalse(new File(root.getParentFile(), "escaped.txt").exists());
    }

    private File archiveOfOriginals() throws Exception {
        File zip = new File(root, "arch.zip");
        // The archive holds a.txt, b.txt and the dir folder with c.txt and dir/deep/d.txt. It is
        // written into root, so it also shows up in the browser's listing there.
        new FileIOMaster().zipEmAll(Arrays.asList(originals.get(0), originals.get(1), new File(root, "dir")), zip, null, null);
        return zip;
    }

    /** Unzip here, answered with the given button; returns the one service start it records. */
    private Intent unzipHere(FileBrowserActivity activity, ButtonType answer) {
        shadowOf(activity).clickMenuItem(R.id.menu_file_browser_unzip_here);
        click(answer);
        // The toast marks the moment the activity has recorded the service start.
        waitFor("toast", () -> app.getString(R.string.file_msg_unzip_done).equals(ShadowToast.getTextOfLatestToast()));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TediousTaskServices.UNZIP, intent.getSerializableExtra(TediousTaskExtras.TASK));
        // Exactly one start is expected; a second recorded intent fails the test here.
        assertNull(shadowOf(app).getNextStartedService());
        return intent;
    }

    /** The system's part: creates the service, hands it the intent, waits for the task's final notification. */
    private Notification runService(Intent intent) {
        // Starting with flags 0 and startId 1 mirrors a single system start of the service.
        ServiceController<TediousTaskService> service =
                Robolectric.buildService(TediousTaskService.class, intent).create().startCommand(0, 1);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The final notification may not exist yet when startCommand returns, so this polls until
        // it appears.
        waitFor("final notification", () -> finalNotification(notifications) != null);
        service.destroy();
        // After destroy, only the final notification may remain, so a progress notification left
        // behind would make this size 2.
        assertEquals(1, notifications.size()); // the progress notification is gone
        return finalNotification(notifications);
    }

    /**
     * The final notification is told apart as the first one carrying FLAG_AUTO_CANCEL; the method
     * returns null while none has it.
     */
    private static Notification finalNotification(ShadowNotificationManager notifications) {
        for (Notification n : notifications.getAllNotifications()) {
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                return n;
            }
        }
        return null;
    }

    /**
     * For a zip, opened is the archive itself; for an unzip, it is the destination folder. In both
     * cases, tapping the notification must search for it in FileBrowserActivity.
     */
    private void assertDone(Notification done, int title, int icon, File opened) {
        assertEquals(app.getString(title), done.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(icon, done.getSmallIcon().getResId());
        // The saved intent is the Intent wrapped by the notification's PendingIntent.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(FileBrowserActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, tap.getAction());
        assertEquals(Uri.fromFile(opened), tap.getData());
    }

    private static long deflatedSize(byte[] data, int level) {
        // Passing nowrap as true leaves out the zlib header and checksum, so the byte count
        // matches a zip entry's compressed size.
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        byte[] buffer = new byte[4096];
        long size = 0;
        // Each deflate call returns how many bytes it wrote, up to 4096, and the loop adds these
        // up until the compressed stream is finished.
        while (!deflater.finished()) {
            size += deflater.deflate(buffer);
        }
        // Frees the deflater's native memory, which otherwise waits for garbage collection.
        deflater.end();
        return size;
    }
}
