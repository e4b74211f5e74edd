/*
 * Keeps 1x1 home screen widgets in step with per-widget properties stored in KYSS.properties.
 * onUpdate reads each widget's label, file, password and code page settings into a
 * OneItemWidgetData. It calls updateWidgetData only when both label and file are present.
 * onDeleted removes the same six properties. updateWidgetData makes the icon and label open
 * ExternalFileViewActivity in edit mode on the file, and makes the settings view open
 * Widget_1x1_ConfiguratingActivity for that widget.
 */
package com.jt18565.kyss.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.ExternalFileViewActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import java.io.File;

public class Wdget_1x1_AppWidgetProvider extends AppWidgetProvider {
	/**
	 * Each widget is handled separately. If one removal throws, the remaining removals for that
	 * widget are skipped, but later widgets are still processed.
	 */
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			final int appWidgetId = appWidgetIds[i];

			final String lfile = "KYSS.properties";

			try {
				// Property keys are built from the widget id, so for widget 7 this removes
				// widget_7_name.
				PropertiesProvider.removeValue(context, lfile,
						new WidgetProperty_Name(appWidgetId));

				PropertiesProvider.removeValue(context, lfile,
						new WidgetProperty_File(appWidgetId));

				PropertiesProvider.removeValue(context, lfile,
						new WidgetProperty_Retain(appWidgetId));

				PropertiesProvider.removeValue(context, lfile,
						new WidgetProperty_PrivatePassword(appWidgetId));

				PropertiesProvider.removeValue(context, lfile,
						new WidgetProperty_FileCodePage(appWidgetId));

				PropertiesProvider.removeValue(context, lfile,
						new WidgetProperty_KeyCodePage(appWidgetId));

				Log.i(KyssConstants.getLogTag(),
						"Wdget_1x1_AppWidgetProvider$onDeleted: " + N + " "
								+ appWidgetId + " deleted");
			} catch (final Exception e) {
				Log.w(KyssConstants.getLogTag(),
						"Error while setting removing widget " + appWidgetId
								+ " properties ", e);
			}
		}
	}

	@Override
	public void onUpdate(final Context context,
			final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			final int appWidgetId = appWidgetIds[i];

			final String lfile = "KYSS.properties";
			// A fresh bean per widget means values never carry over between widgets. If a read
			// throws, the fields read before it stay set and the later ones stay null or false.
			final OneItemWidgetData ldata = new OneItemWidgetData();

			try {
				ldata.setWidgetName(PropertiesProvider.getValue(context, lfile,
						new WidgetProperty_Name(appWidgetId)));
				ldata.setFileName(PropertiesProvider.getValue(context, lfile,
						new WidgetProperty_File(appWidgetId)));
				ldata.setPrivatePassword(PropertiesProvider.getValue(context,
						lfile, new WidgetProperty_PrivatePassword(appWidgetId)));
				ldata.setRetainPassword(PropertiesProvider.getValue(context,
						lfile, new WidgetProperty_Retain(appWidgetId)));
				ldata.setKeyCodePage(PropertiesProvider.getValue(context, lfile,
						new WidgetProperty_KeyCodePage(appWidgetId)));
				ldata.setFileCodePage(PropertiesProvider.getValue(context,
						lfile, new WidgetProperty_FileCodePage(appWidgetId)));
			} catch (final Exception e) {
				// The exception is only logged, and the widget still goes on to the null check
				// below.
				Log.w(KyssConstants.getLogTag(),
						"Error while getting properties of widget "
								+ appWidgetId, e);
			}

			// Get the layout for the App Widget and attach an on-click listener
			if (ldata.getFileName() == null || ldata.getWidgetName() == null) {
				// A widget with no stored label or file path, for example one not yet configured,
				// is only logged and its views are left unchanged.
				Log.i(KyssConstants.getLogTag(),
						"Wdget_1x1_AppWidgetProvider$onUpdate: " + N + " "
								+ appWidgetId);
			} else {
				Wdget_1x1_AppWidgetProvider.updateWidgetData(appWidgetId, ldata,
						appWidgetManager, context);

				Log.i(KyssConstants.getLogTag(),
						"Wdget_1x1_AppWidgetProvider$onUpdate: " + N + " "
								+ appWidgetId + " updated RetainPassword="
								+ ldata.getRetainPassword());
			}
		}
	}

	/**
	 * result must hold a non-null file name, because new File(null) throws NullPointerException.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) public static void updateWidgetData(final int lappWidgetId,
			final OneItemWidgetData result, final AppWidgetManager appWidgetManager,
			final Context lcontext) {
		// get the layout of widget
		final RemoteViews views = new RemoteViews(lcontext.getPackageName(),
				R.layout.widget_1x1);

		views.setTextViewText(R.id.widget_1x1_label, result.getWidgetName());

		final Intent leditIntent = new Intent(lcontext,
				ExternalFileViewActivity.class);

		leditIntent.setAction(Intent.ACTION_EDIT);

		final File lf = new File(result.getFileName());
		// Uri.fromFile gives a file: URI for the path.
		final Uri luri = Uri.fromFile(lf);

		leditIntent.setData(luri);
		leditIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, lappWidgetId);
		leditIntent.putExtra("com.jt18565.kyss.PrivatePassword",
				result.isPrivatePassword());
		leditIntent.putExtra("com.jt18565.kyss.RetainPassword",
				result.getRetainPassword());
		leditIntent.putExtra("com.jt18565.kyss.KeyCodePage",
				result.getKeyCodePage());
		leditIntent.putExtra("com.jt18565.kyss.FileCodePage",
				result.getFileCodePage());

		leditIntent.putExtra("com.jt18565.kyss.HideNewButton", true);
		leditIntent.putExtra("com.jt18565.kyss.DocumentId", lappWidgetId);

		// NEW_TASK is needed because the activity is launched from the home screen through a
		// PendingIntent, not from an activity of this app.
		leditIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The flag is added only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			leditIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		// The widget id as request code keeps one PendingIntent per widget, even for widgets on the
		// same file; FLAG_UPDATE_CURRENT refreshes the extras of that widget's own one.
		final PendingIntent editPendingIntent = PendingIntent.getActivity(lcontext, lappWidgetId,
				leditIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.widget_1x1_icon, editPendingIntent);
		views.setOnClickPendingIntent(R.id.widget_1x1_label, editPendingIntent);

		final Intent lconfigureIntent = new Intent(lcontext,
				Widget_1x1_ConfiguratingActivity.class);

		lconfigureIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		lconfigureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, lappWidgetId);
		lconfigureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// This uses the same request code as the edit intent. The two intents differ in component
		// and action, so Android keeps them as separate PendingIntents.
		final PendingIntent configurePendingIntent = PendingIntent.getActivity(
				lcontext, lappWidgetId, lconfigureIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.widget_1x1_settings, configurePendingIntent);

		Log.i(KyssConstants.getLogTag(),
				"Intent1 WID="
						+ leditIntent.getIntExtra(
								AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
						+ " Intent2 WID="
						+ lconfigureIntent.getIntExtra(
								AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		appWidgetManager.updateAppWidget(lappWidgetId, views);
	}
}
