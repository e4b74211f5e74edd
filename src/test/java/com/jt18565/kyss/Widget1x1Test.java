/*
 * Plays the home screen's part for the 1x1 widget. It binds ids through the shadow
 * AppWidgetManager, starts the configure screen for an id, sends update and delete broadcasts to
 * the provider, and taps the views it drew. configure fills one screen and saves it. settings
 * reads the KYSS.properties shared preferences directly, so tests can check the widget_<id>_ keys.
 * tap returns the intent the click started, so tests can check its target and extras.
 */
package com.jt18565.kyss;

import static com.jt18565.kyss.AppTestSupport.click;
import static com.jt18565.kyss.AppTestSupport.idle;
import static com.jt18565.kyss.AppTestSupport.settle;
import static com.jt18565.kyss.AppTestSupport.startAgreed;
import static com.jt18565.kyss.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.kyss.widget.Wdget_1x1_AppWidgetProvider;
import com.jt18565.kyss.widget.Widget_1x1_ConfiguratingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Widget1x1Test {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Set after the first configure screen of a test. Only that first screen goes through
     * startAgreed, and later ones are built directly.
     */
    private boolean agreed;

    /** The home screen's part: binds the widget id, then starts the configure screen for it. */
    private Widget_1x1_ConfiguratingActivity startConfigure(int id) {
        // The id is bound to this provider before the screen starts, so the manager knows the
        // widget.
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, Wdget_1x1_AppWidgetProvider.class));
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Widget_1x1_ConfiguratingActivity a = agreed
                ? Robolectric.buildActivity(Widget_1x1_ConfiguratingActivity.class, intent).setup().get()
                : startAgreed(Widget_1x1_ConfiguratingActivity.class, intent).get();
        agreed = true;
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.menu_widget_configurer_save);
        // The settle after the menu click gives an error dialog or the finish time to happen.
        settle(300);
    }

    /** Configures widget id on the file with this name through the screen and saves it. */
    private void configure(int id, File file, String name, boolean own, String retain) {
        Widget_1x1_ConfiguratingActivity a = startConfigure(id);
        type(a, R.id.widget_1x1_config_path_value, file.getPath());
        type(a, R.id.widget_1x1_config_name_value, name);
        // Retention is typed only after the own-password box is clicked, since the field is
        // disabled until then.
        if (own) {
            a.findViewById(R.id.widget_1x1_config_use_private_password_value).performClick();
            type(a, R.id.widget_1x1_config_retain_password_value, retain);
        }
        save(a);
        // Finishing is the sign that the save succeeded.
        waitFor("saved", a::isFinishing);
    }

    /**
     * A TextView returns at once. For any other non-group view, the loop condition fails and the
     * result is empty.
     */
    private static String allText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private Map<String, ?> settings() {
        return app.getSharedPreferences("KYSS.properties", Context.MODE_PRIVATE).getAll();
    }

    /** What the home screen starts when the user taps this view of the drawn widget. */
    private Intent tap(int widgetId, int viewId) {
        shadowOf(manager).getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
        // The started intent is read from the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The home screen's part: sends the provider a widget broadcast. */
    private void broadcast(Intent intent) {
        // An explicit component makes this provider the broadcast's receiver.
        app.sendBroadcast(intent.setComponent(new ComponentName(app, Wdget_1x1_AppWidgetProvider.class)));
        idle();
    }

    @Test
    public void configurePicksFileStoresSettingsDrawsAndReturnsOk() throws Exception {
        File folder = temp.newFolder("notes");
        Widget_1x1_ConfiguratingActivity a = startConfigure(7);
        // Retention starts at 15 and stays disabled until the own-password box is ticked.
        assertEquals("15", text(a.getWindow().getDecorView(), R.id.widget_1x1_config_retain_password_value));
        assertFalse(a.findViewById(R.id.widget_1x1_config_retain_password_value).isEnabled());

        a.findViewById(R.id.widget_1x1_config_choose_file).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // the app's own browser, which leaves the key phrase when it goes back
        assertTrue(pick.intent.getBooleanExtra("com.jt18565.kyss.ProvideGoingBack", false));
        // A folder is returned as the pick. The path becomes NewFile.txt.cyt inside it, and the
        // name becomes NewFile.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        File file = new File(folder, "NewFile.txt.cyt");
        assertEquals(file.getAbsolutePath(), text(a.getWindow().getDecorView(), R.id.widget_1x1_config_path_value));
        assertEquals("NewFile", text(a.getWindow().getDecorView(), R.id.widget_1x1_config_name_value));

        a.findViewById(R.id.widget_1x1_config_use_private_password_value).performClick();
        assertTrue(a.findViewById(R.id.widget_1x1_config_retain_password_value).isEnabled());
        type(a, R.id.widget_1x1_config_retain_password_value, "30");
        save(a);
        waitFor("saved", a::isFinishing);

        // Saving returns RESULT_OK with the widget id, as the home screen expects.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(7, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Saving creates the picked file when it does not exist.
        assertTrue(file.isFile());
        Map<String, ?> s = settings();
        assertEquals("NewFile", s.get("widget_7_name"));
        assertEquals(file.getAbsolutePath(), s.get("widget_7_file"));
        assertEquals(true, s.get("widget_7_private_password"));
        // Retention is stored as an int here, while the click intent later carries it as a short.
        assertEquals(30, s.get("widget_7_key_phrase_retention"));
        assertEquals(Charset.defaultCharset().name(), s.get("widget_7_keyCP"));
        assertEquals(Charset.defaultCharset().name(), s.get("widget_7_fileCP"));
        // The provider has already drawn the label for id 7.
        assertEquals("NewFile", text(shadowOf(manager).getViewFor(7), R.id.widget_1x1_label));
    }

    @Test
    public void saveRefusesAnEmptyNameAndAFolder() throws Exception {
        File file = new File(temp.getRoot(), "a.txt.cyt");
        Widget_1x1_ConfiguratingActivity a = startConfigure(7);
        type(a, R.id.widget_1x1_config_path_value, file.getPath());
        // First refusal: a path but an empty name.
        save(a);
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(allText(d.getWindow().getDecorView()).contains(a.getString(R.string.error_widget_no_widgetname_set)));
        click(ButtonType.POSITIVE);

        // Second refusal: the path names a folder.
        type(a, R.id.widget_1x1_config_path_value, temp.getRoot().getPath());
        type(a, R.id.widget_1x1_config_name_value, "Alpha");
        save(a);
        waitFor("second error dialog", () -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(allText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(a.getString(R.string.error_widget_not_a_file)));
        click(ButtonType.POSITIVE);

        // After both refusals nothing has happened: the result is still cancelled, the file is
        // absent, no settings are stored and no widget is drawn.
        assertFalse(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(file.exists());
        assertFalse(settings().containsKey("widget_7_name"));
        assertNull(shadowOf(manager).getViewFor(7));
    }

    @Test
    public void updateRedrawsConfiguredWidgetsWithTheirClickIntents() throws Exception {
        configure(7, temp.newFile("a.txt.cyt"), "Alpha", false, null);
        // Widget 8 is opened and closed without saving, so it has no settings.
        startConfigure(8).finish();
        // the home screen restarts: its widgets are bound again, empty, and asked to update
        shadowOf(manager).bindAppWidgetId(7, new ComponentName(app, Wdget_1x1_AppWidgetProvider.class));
        shadowOf(manager).bindAppWidgetId(8, new ComponentName(app, Wdget_1x1_AppWidgetProvider.class));
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7, 8}));

        // A configured widget is redrawn from its stored settings, and one with no settings gets
        // no view.
        assertEquals("Alpha", text(shadowOf(manager).getViewFor(7), R.id.widget_1x1_label));
        assertNull(shadowOf(manager).getViewFor(8));
        for (int view : new int[] {R.id.widget_1x1_icon, R.id.widget_1x1_label}) {
            assertEquals(ExternalFileViewActivity.class.getName(), tap(7, view).getComponent().getClassName());
        }
        // The settings view opens the configure screen again for the same id.
        Intent gear = tap(7, R.id.widget_1x1_settings);
        assertEquals(Widget_1x1_ConfiguratingActivity.class.getName(), gear.getComponent().getClassName());
        assertEquals(7, gear.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void clickOpensTheEditorOnTheFileWithEachWidgetsOwnSettings() throws Exception {
        File file = temp.newFile("a.txt.cyt");
        // Both widgets point at one file but keep separate settings.
        configure(7, file, "Own", true, "30");
        configure(8, file, "Shared", false, null);

        Intent own = tap(7, R.id.widget_1x1_icon);
        assertEquals(ExternalFileViewActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, own.getAction());
        assertEquals(Uri.fromFile(file), own.getData());
        assertEquals(7, own.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(own.getBooleanExtra("com.jt18565.kyss.PrivatePassword", false));
        // The retention extra is a short, read with getShort.
        assertEquals(30, own.getExtras().getShort("com.jt18565.kyss.RetainPassword"));
        assertEquals(Charset.defaultCharset().name(), own.getStringExtra("com.jt18565.kyss.KeyCodePage"));
        assertEquals(Charset.defaultCharset().name(), own.getStringExtra("com.jt18565.kyss.FileCodePage"));
        assertTrue(own.getBooleanExtra("com.jt18565.kyss.HideNewButton", false));

        Intent shared = tap(8, R.id.widget_1x1_label);
        assertEquals(8, shared.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The default passed is true, so this passes only if the extra is explicitly false.
        assertFalse(shared.getBooleanExtra("com.jt18565.kyss.PrivatePassword", true));
    }

    @Test
    public void deletionRemovesOnlyThatWidgetsSettings() throws Exception {
        File file = temp.newFile("a.txt.cyt");
        configure(7, file, "Alpha", true, "30");
        configure(8, file, "Beta", false, null);

        // Deletion names only id 7.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));

        for (String key : settings().keySet()) {
            assertFalse(key, key.startsWith("widget_7_"));
        }
        assertEquals("Beta", settings().get("widget_8_name"));
        // Six keys, the same six the first test reads for widget 7.
        assertEquals(6, settings().keySet().stream().filter(k -> k.startsWith("widget_8_")).count());
    }
}
