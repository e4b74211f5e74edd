/*
 * Runs the configuration screen for a one-cell home-screen widget: it lets the user pick a file, a
 * display name, charsets for the key phrase and the file, a private-password flag and a retention
 * value, then stores them per widget id. onCreate fills the form from the saved instance state or
 * from the "KYSS.properties" store, using the widget id taken from the launching intent. The views
 * hold the form state, and the two charset fields sit beside them. Saving runs SaveDataTask, which
 * validates the form through checkOutData and makes sure the file exists. It then writes the
 * properties, refreshes the widget, returns RESULT_OK with the id and finishes.
 */
package com.jt18565.kyss.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.prop.NamedProperty;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.ui.UiAdv;
import com.jt18565.aAdv.ui.dialog.CharsetSelecter;
import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.AbstractKyssActivity;
import com.jt18565.kyss.FileBrowserActivity;
import com.jt18565.kyss.FileViewActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;
import com.jt18565.kyss.task.HelpTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import util.InvalidArgumentException;
import util.LogicalCheckException;
import util.jAdv.JAdv;

public class Widget_1x1_ConfiguratingActivity extends AbstractKyssActivity {

	public Widget_1x1_ConfiguratingActivity() {
		keyPhraseCharset = null;
		fileCharset = null;
		charsetSelecter = null;
		appWidgetId = 0;
	}
	
	/**
	 * Request code shared by onChooseFile and onActivityResult, so that only results from the file
	 * browser are handled.
	 */
	private static final int PICK_FILE_RESULT_CODE 	= 3;

	
	/**
	 * Background save task whose result is the validated widget data, or null when validation or
	 * file creation failed.
	 */
	protected class SaveDataTask extends AbstractInteractiveAsyncTask<Object, Object, OneItemWidgetData> {

		public SaveDataTask(Activity activity) {
			super(activity);
		}

		/**
		 * Restores from the bundle and then starts on the thread pool. onSave does not use this
		 * entry point; it calls executeOnExecutor directly.
		 */
		@Override
		public AbstractInteractiveAsyncTask<Object, Object, OneItemWidgetData> execute(Bundle from) {
			fromBundle(from);
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{null});
			return this;
		}
		
		@Override
		public void toBundle(Bundle to) {
		}

		@Override
		public void fromBundle(Bundle from) {
		}
		
		@Override
		public TaskResumingObject getTaskResumingObject() {
			return Widget_1x1_ConfiguratingActivity.this;
		}
		
		/**
		 * Validation problems and IOExceptions both arrive as LogicalCheckException, so one catch
		 * shows a single OK dialog and returns null. That null tells onPostExecute to keep the
		 * activity open.
		 */
		@Override
		protected OneItemWidgetData doWorkInBackground(Object... params) {
			OneItemWidgetData data = null;
			try {
				data = checkOutData();
				try {
					File f = new File(data.getFileName());
					// A missing file is created empty here. An existing path that is not a regular
					// file, such as a directory, is rejected just below.
					if(!f.exists()) {
						if(!f.createNewFile()) 
							throw new LogicalCheckException(getActivity().getResources().getString(R.string.error_cannot_create_file));
					}
					if(!f.isFile())
						throw new LogicalCheckException(getActivity().getResources().getString(R.string.error_widget_not_a_file));
					
				} catch (IOException e) {
					throw new LogicalCheckException(getActivity().getResources().getString(R.string.error_widget_saving_data) + " " + e.getMessage());
				}
			} catch(LogicalCheckException e) {
				messageDialog(getActivity().getResources().getString(R.string.widget_1x1_saving_data_title),
						e.getMessage(), new MessageDialog.ButtonProp[]{new MessageDialog.ButtonProp(getActivity(),
						MessageDialog.ButtonType.POSITIVE, R.string.dialog_button_ok, true, true)});
				return null;
			}
			
			return data;
		}

		@Override
		protected void onPostExecute(OneItemWidgetData widgetData) {
			super.onPostExecute(widgetData);
			// The save, the widget refresh, RESULT_OK and finish happen only after a successful
			// check. After a failure the earlier RESULT_CANCELED from onCreate still stands.
			if(widgetData != null) {
				saveWidgetData(widgetData, appWidgetId);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
				Wdget_1x1_AppWidgetProvider.updateWidgetData(appWidgetId, widgetData,
						appWidgetManager, getActivity());
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				Widget_1x1_ConfiguratingActivity.this.setResult(RESULT_OK, resultValue);
				Log.i(KyssConstants.getLogTag(), "Widget_1x1_ConfiguratingActivity$Widget_1x1_ConfiguratingActivity$onPostExecute: "
						+ appWidgetId);
				dismissActivity();
			}
		}

		/**
		 * Writes six properties keyed by the widget id into "KYSS.properties"; the private flag is
		 * boxed as a Boolean. Any exception is only logged, so onPostExecute still refreshes the
		 * widget and reports RESULT_OK even if some values were not stored.
		 */
		protected void saveWidgetData(OneItemWidgetData widgetData, int appWidgetId) {
			String prop = "KYSS.properties";
			try {
				PropertiesProvider.putValue(getActivity(), prop, 
						new WidgetProperty_Name(appWidgetId), widgetData.getWidgetName());
				PropertiesProvider.putValue(getActivity(), prop, 
						new WidgetProperty_File(appWidgetId), widgetData.getFileName());
				PropertiesProvider.putValue(getActivity(), prop,
						new WidgetProperty_PrivatePassword(appWidgetId), Boolean.valueOf(widgetData.isPrivatePassword()));
				PropertiesProvider.putValue(getActivity(), prop, 
						new WidgetProperty_Retain(appWidgetId), widgetData.getRetainPassword());
				PropertiesProvider.putValue(getActivity(), prop, 
						new WidgetProperty_KeyCodePage(appWidgetId), widgetData.getKeyCodePage());
				PropertiesProvider.putValue(getActivity(), prop, 
						new WidgetProperty_FileCodePage(appWidgetId), widgetData.getFileCodePage());
				Log.i(KyssConstants.getLogTag(), "Widget_1x1_ConfiguratingActivity$Widget_1x1_ConfiguratingActivity$saveWidgetData: "
						+ appWidgetId + " rp=" + widgetData.getRetainPassword());
			} catch (Exception e) {
				Log.w(KyssConstants.getLogTag(), "Error while saving properties of widget " + appWidgetId, e);
			}
		}
		
	}
	
	/**
	 * Charset for the key phrase. It stays null until onCreate sets it, and it must be non-null
	 * before checkOutData or onSaveInstanceState call name() on it.
	 */
	private Charset keyPhraseCharset;
	
	/**
	 * Charset for the widget's file, under the same null rule as keyPhraseCharset.
	 */
	private Charset fileCharset;
	
	private CharsetSelecter charsetSelecter;
	
	/**
	 * Widget id from the launching intent, or INVALID_APPWIDGET_ID when the extras lack it. It
	 * keys every stored property.
	 */
	protected int appWidgetId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(KyssConstants.getLogTag(), "Widget_1x1_ConfiguratingActivity#onCreate: starting");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_1x1_configurating_activity);
		setTitle(R.string.widget_1x1_config_title);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The cancelled result is set before any user action, so leaving by Back reports
		// RESULT_CANCELED with the id. Only a successful save replaces it with RESULT_OK.
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			Log.i(KyssConstants.getLogTag(), "Widget_1x1_ConfiguratingActivity#onCreate: new appWidgetId = " + appWidgetId);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_CANCELED, resultValue);
		} else {
			Log.i(KyssConstants.getLogTag(), "Widget_1x1_ConfiguratingActivity#onCreate: old appWidgetId = " + appWidgetId);
		}

		
		// The click listener passes the toggle's new state through setPrivatePassword, which keeps
		// the retain row and its value in step with the toggle.
		ImageToggleButton toggle = (ImageToggleButton)findViewById(R.id.widget_1x1_config_use_private_password_value);
		if(toggle != null) {
			toggle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v instanceof ImageToggleButton) {
						setPrivatePassword(((ImageToggleButton)v).isChecked());
					}
				}
			});
		}
		
		// On recreation only the two charsets and the private flag are restored from the bundle,
		// each falling back to a default when its key is missing or invalid. The name, path and
		// retain fields are not read here.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("com.jt18565.kyss.KeyCodePage")) {
				try {
					setKeyPhraseCharset(Charset.forName(savedInstanceState.getString("com.jt18565.kyss.KeyCodePage")));
				} catch (Exception e) {
					Log.w(KyssConstants.getLogTag(), "Error while setting key code page", e);
					setKeyPhraseCharset(Charset.defaultCharset());
				}
			} else {
				setKeyPhraseCharset(Charset.defaultCharset());
			}
			
			if(savedInstanceState.containsKey("com.jt18565.kyss.FileCodePage")) {
				try {
					setFileCharset(Charset.forName(savedInstanceState.getString("com.jt18565.kyss.FileCodePage")));
				} catch (Exception e) {
					Log.w(KyssConstants.getLogTag(), "Error while setting file code page", e);
					setFileCharset(Charset.defaultCharset());
				}
			} else {
				setFileCharset(Charset.defaultCharset());
			}
			
			if(savedInstanceState.containsKey("com.jt18565.kyss.PrivatePassword")) {
				setPrivatePassword(savedInstanceState.getBoolean("com.jt18565.kyss.PrivatePassword", 
						new WidgetProperty_PrivatePassword(appWidgetId).getDefaultValue()));
			} else {
				setPrivatePassword(new WidgetProperty_PrivatePassword(appWidgetId).getDefaultValue());
			}
		} else {
			// On a first start every value is loaded from the properties on its own, and a failure
			// in one falls back without touching the others. For example, a missing code page
			// leaves codePage null, Charset.forName(null) throws, and the default charset is used
			// instead.
			String codePage = null;
			try {
				codePage = PropertiesProvider.getValue(this, "KYSS.properties", 
						new WidgetProperty_KeyCodePage(appWidgetId));
				setKeyPhraseCharset(Charset.forName(codePage));
			} catch (Exception e) {
				Log.w(KyssConstants.getLogTag(), "Error while setting key code page", e);
				setKeyPhraseCharset(Charset.defaultCharset());
			}
			
			try {
				codePage = PropertiesProvider.getValue(this, "KYSS.properties", 
						new WidgetProperty_FileCodePage(appWidgetId));
				setFileCharset(Charset.forName(codePage));
			} catch (Exception e) {
				Log.w(KyssConstants.getLogTag(), "Error while setting key code page", e);
				setFileCharset(Charset.defaultCharset());
			}
			
			String name = null;
			try {
				name = PropertiesProvider.getValue(this, "KYSS.properties", 
						new WidgetProperty_Name(appWidgetId));
				setName(name);
			} catch (Exception e) {
				Log.w(KyssConstants.getLogTag(), "Error while setting key code page", e);
				setName(null);
			}
			
			String file = null;
			try {
				file = PropertiesProvider.getValue(this, "KYSS.properties", 
						new WidgetProperty_File(appWidgetId));
				setPath(file);
			} catch (Exception e) {
				Log.w(KyssConstants.getLogTag(), "Error while setting key code page", e);
				setPath(null);
			}
			
			// This runs before setPrivatePassword. When the stored flag is false,
			// setPrivatePassword then overwrites the retain text with the shared retention value.
			Short retain = null;
			try {
				retain = PropertiesProvider.getValue(this, "KYSS.properties", 
						new WidgetProperty_Retain(appWidgetId));
				setRetainKeyPhrase(retain);
			} catch (Exception e) {
				Log.w(KyssConstants.getLogTag(), "Error while setting key code page", e);
				setRetainKeyPhrase(new WidgetProperty_Retain(appWidgetId).getDefaultValue());
			}
			
			Boolean privatePassword = null;
			try {
				privatePassword = PropertiesProvider.getValue(this, "KYSS.properties",
						new WidgetProperty_PrivatePassword(appWidgetId));
				setPrivatePassword(privatePassword);
			} catch (Exception e) {
				Log.w(KyssConstants.getLogTag(), "Error while setting key code page", e);
				setPrivatePassword(new WidgetProperty_PrivatePassword(appWidgetId).getDefaultValue());
			}
		}
		
		// Called only after both charsets and the form have been set.
		resumeTask(savedInstanceState);
		Log.i(KyssConstants.getLogTag(), "FileViewActivity#onCreate: done");
	}
	
	/**
	 * Opens the file browser in single-file mode for the encrypted file type. The result arrives
	 * in onActivityResult under PICK_FILE_RESULT_CODE.
	 */
	public void onChooseFile(View v) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setClassName(this, FileBrowserActivity.class.getName());
		intent.setType("application/x-encrypter");
		intent.putExtra("com.jt18565.kyss.ChoseFilesOrFolders", true);
		intent.putExtra("com.jt18565.kyss.SingleFileSelection", true);
		intent.putExtra("com.jt18565.kyss.ProvideGoingBack", true); // leaves the key phrase
		intent.putExtra("com.jt18565.kyss.HideFindMenuItem", true);
		startActivityForResult(intent, PICK_FILE_RESULT_CODE);
	}
	
	/**
	 * Both code-page pickers share one lazily created CharsetSelecter. They reconfigure it each
	 * time with the current charset, the title and their own listener.
	 */
	public void onChooseFileCodePage(View v) {
		getCharsetSelecter().setCurrentCharset(getFileCharset())
		.setAppearence(R.string.input_file_code_page_title, R.string.dialog_button_ok, R.string.dialog_button_cancel)
		.setCharsetChosenListener(new CharsetSelecter.CharsetChosenListener() {
			
			@Override
			public void onCharsetChosen(Charset charset) {
				setFileCharset(charset);
			}
		}).selectCharset(this);
	}
	
	public void onChooseKeyPhraseCodePage(View v) {
		getCharsetSelecter().setCurrentCharset(getKeyPhraseCharset()) 
		.setAppearence(R.string.input_key_phrase_code_page_title, R.string.dialog_button_ok, R.string.dialog_button_cancel)
		.setCharsetChosenListener(new CharsetSelecter.CharsetChosenListener() {
			
			@Override
			public void onCharsetChosen(Charset charset) {
				setKeyPhraseCharset(charset);
			}
		}).selectCharset(this);
	}
	
	protected CharsetSelecter getCharsetSelecter() {
		if(charsetSelecter == null) {
			charsetSelecter = new CharsetSelecter();
		}
		return charsetSelecter;
	}
	
	@Override
	protected Charset getKeyPhraseCharset() {
		return keyPhraseCharset;
	}
	
	/**
	 * Stores the charset and shows its name. A null argument would throw at name() whenever the
	 * view exists.
	 */
	protected void setKeyPhraseCharset(Charset codePage) {
		keyPhraseCharset = codePage;
		TextView tv = (TextView)findViewById(R.id.widget_1x1_config_key_code_page_value);
		if(tv != null) {
			tv.setText(codePage.name());
		}
	}
	
	protected void setRetainKeyPhrase(Short retain) {
		TextView tv = (TextView)findViewById(R.id.widget_1x1_config_retain_password_value);
		if(tv != null)
			tv.setText(String.valueOf(retain));
	}
	
	protected void setName(String name) {
		TextView tv = (TextView)findViewById(R.id.widget_1x1_config_name_value);
		if(tv != null)
			tv.setText(name);
	}
	
	protected void setPath(String path) {
		TextView tv = (TextView)findViewById(R.id.widget_1x1_config_path_value);
		if(tv != null)
			tv.setText(path);
	}
	
	/**
	 * Enables the retain row only for a private password. A shared password instead shows the
	 * global retention value, or that property's default when reading it fails. That shown value
	 * is what checkOutData later saves as the retain value.
	 */
	protected void setPrivatePassword(boolean checked) {
		ImageToggleButton toggle = (ImageToggleButton)findViewById(R.id.widget_1x1_config_use_private_password_value);
		if(toggle != null)
			toggle.setChecked(checked);	
		View v = findViewById(R.id.widget_1x1_config_retain_row);
		if(v != null) {
			UiAdv.setEnabled(v, checked);
		}
		if(!checked) {
			// a shared password uses the global retention setting
			v = findViewById(R.id.widget_1x1_config_retain_password_value);
			if(v != null) {
				NamedProperty<Short> prop = KyssConstants.SHARED_KEY_PHRASE_RETENTION;
				try {
					Short retain = PropertiesProvider.getValue(this, "KYSS.properties", prop);
					((TextView)v).setText(String.valueOf(retain));
				} catch (InvalidArgumentException e) {
					Log.w(KyssConstants.getLogTag(), "Error while getting property", e);
					((TextView)v).setText(String.valueOf(prop.getDefaultValue()));
				}
			}
		}
	}
	
	protected Charset getFileCharset() {
		return fileCharset;
	}
	
	protected void setFileCharset(Charset codePage) {
		fileCharset = codePage;
		TextView tv = (TextView)findViewById(R.id.widget_1x1_config_file_code_page_value);
		if(tv != null) {
			tv.setText(codePage.name());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result's data intent is dereferenced for logging before its Uri is checked for null.
		if(resultCode == Activity.RESULT_OK && requestCode == PICK_FILE_RESULT_CODE) {
			Log.i(KyssConstants.getLogTag(), "File or folder: " + data.getData());
			if(data.getData() != null) {
				File newFile = new File(data.getData().getPath());
				// A chosen path that is not an existing file, such as a folder, gets a default new
				// file name appended inside it. The save task creates that file later.
				if(!newFile.isFile()) {
					newFile = new File(newFile, FileViewActivity.makeDefaultNewFileName());
				}
				TextView tv = (TextView)findViewById(R.id.widget_1x1_config_path_value);
				CharSequence oldText = tv.getText();
				tv.setText(newFile.getAbsolutePath());
				String oldFileNameWOE = null;
				if(oldText != null && oldText.length() > 0) {
					oldFileNameWOE = FileAdv.getFileNameWithoutExt(oldText.toString());
				}
				// only replace the name if it was empty or derived from the old path
				tv = (TextView)findViewById(R.id.widget_1x1_config_name_value);
				oldText = tv.getText();
				if(oldText == null ||oldText.length() == 0 || JAdv.equals(oldFileNameWOE, String.valueOf(oldText))) {
					tv.setText(FileAdv.getFileNameWithoutExt(newFile.getAbsolutePath()));
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.widget_configurer_menu, menu);
		return true;
	}
	
	/**
	 * Returns true for the save and help items and leaves every other item to the base class.
	 */
	@Override
	public boolean onOptionsItemSelectedAdv(MenuItem item) {
		boolean handeled = true;
		switch(item.getItemId()) {
		case R.id.menu_widget_configurer_save:
			onSave();
			break;
		case R.id.menu_widget_configurer_help:
			onHelp();
			break;
		default:
			handeled = super.onOptionsItemSelectedAdv(item);
		}
		return(handeled);
	}
	
	/**
	 * Launches help directly when nothing needs extracting. Otherwise HelpTask extracts it in the
	 * background from getHelpPath().
	 */
	private void onHelp() {
		if(!doesHelpToBeExtracted()) {
			launchHelp("AppWidget");
		} else {
			new HelpTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					getHelpPath(), "WidgetConfigurer");
		}
	}
	
	private void onSave() {
		new SaveDataTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{null});
	}
	
	/**
	 * Reads the form on the calling thread and stops at the first invalid field, in the order
	 * path, name, retain. The retain text must parse as a Short, so "abc" or "40000" throws a
	 * NumberFormatException that is rethrown with the message appended.
	 */
	protected OneItemWidgetData checkOutData() throws LogicalCheckException {
		OneItemWidgetData data = new OneItemWidgetData();
		TextView tv = (TextView)findViewById(R.id.widget_1x1_config_path_value);
		CharSequence text = tv.getText();
		if(text != null && text.length() > 0)
			data.setFileName(text.toString());
		else
			throw new LogicalCheckException(getResources().getString(R.string.error_widget_no_filename_set));
		tv = (TextView)findViewById(R.id.widget_1x1_config_name_value);
		text = tv.getText();
		if(text != null && text.length() > 0)
			data.setWidgetName(text.toString());
		else
			throw new LogicalCheckException(getResources().getString(R.string.error_widget_no_widgetname_set));
		tv = (TextView)findViewById(R.id.widget_1x1_config_retain_password_value);
		text = tv.getText();
		if(text != null && text.length() > 0) {
			try {
				data.setRetainPassword(Short.valueOf(text.toString()));
			} catch (NumberFormatException e) {
				throw new LogicalCheckException(getResources().getString(R.string.error_widget_no_retain_set) + " " + e.getMessage());
			}
		} else
			throw new LogicalCheckException(getResources().getString(R.string.error_widget_no_retain_set));
		// The toggle and both charsets are not null-checked here, unlike in the setters.
		ImageToggleButton toggle = (ImageToggleButton)findViewById(R.id.widget_1x1_config_use_private_password_value);
		data.setPrivatePassword(toggle.isChecked());
		data.setKeyCodePage(keyPhraseCharset.name());
		data.setFileCodePage(fileCharset.name());
		return data;
	}
	
	protected void dismissActivity() {
		super.finish();
	}
	
	/**
	 * Writes the same three keys that onCreate reads back on recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.jt18565.kyss.KeyCodePage", getKeyPhraseCharset().name());
		outState.putString("com.jt18565.kyss.FileCodePage", getFileCharset().name());
		ImageToggleButton toggle = (ImageToggleButton)findViewById(R.id.widget_1x1_config_use_private_password_value);
		if(toggle != null)
			outState.putBoolean("com.jt18565.kyss.PrivatePassword", toggle.isChecked());
	}

	/**
	 * Gives the base class the id of the widget being configured.
	 */
	@Override
	protected int getWidgetIdForKeyPhrase() {
		return appWidgetId;
	}
}
