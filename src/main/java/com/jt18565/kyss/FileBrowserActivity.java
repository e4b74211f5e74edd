/*
 * Runs a file explorer screen that can also act as a file or folder chooser. onCreate wires the
 * file list, path breadcrumb and select-all toggle, and each path or selection change calls
 * invalidateOptionsMenu so onPrepareOptionsMenu recomputes which items are enabled from the
 * current selection and the shared file action buffer. Menu and context-menu choices either store
 * files in that buffer (copy, move, zip, crypto selection) or start an AsyncTask on the thread
 * pool executor. Under GET_CONTENT or PICK, onChosen hands the chosen file URIs back to the
 * caller. onStop records the scroll position and stopped flag that the next onStart uses to tell a
 * restart from a first start.
 */
package com.jt18565.kyss;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.fs.AbstractFileListAdapter;
import com.jt18565.kyss.fs.FileAction;
import com.jt18565.kyss.fs.fileview.AbstractFileListView;
import com.jt18565.kyss.fs.fileview.FileListView;
import com.jt18565.kyss.fs.fileview.ImageToggleButton;
import com.jt18565.kyss.fs.fileview.OnFileViewListener;
import com.jt18565.kyss.fs.fileview.PathShortcutView;
import com.jt18565.kyss.task.HelpTask;
import com.jt18565.kyss.task.crypto.DecriptionTask;
import com.jt18565.kyss.task.crypto.EncriptionTask;
import com.jt18565.kyss.task.crypto.LoadKeyTask;
import com.jt18565.kyss.task.fs.CreateFolderTask;
import com.jt18565.kyss.task.fs.DeleteFolderTask;
import com.jt18565.kyss.task.fs.DeletionTask;
import com.jt18565.kyss.task.fs.PasteTask;
import com.jt18565.kyss.task.fs.RenameTask;
import com.jt18565.kyss.task.zip.StartUnzipTask;
import com.jt18565.kyss.task.zip.StartZipTask;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.InvalidArgumentException;
import util.collections.ArgsList;
import util.jAdv.JAdv;

/**
 * This activity represents the file browser window (shows the file explorer).
 * 
 */
public class FileBrowserActivity extends AbstractFileListActivity {
    /**
     * Set true in onPause and false in onResume; onDestroy also resets it to false.
     */
    private boolean paused = false;
    /**
     * Set at the end of onStop and cleared at the end of onStart, so onStart can tell a restart
     * (reload and restore scroll) from a first start (choose the initial folder).
     */
    private boolean stopped = false;
    /**
     * First visible row index captured in onStop and scrolled back to on the next restart;
     * onDestroy resets it to 0.
     */
    private int firstVisiblePosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); //must be here
		
		try {
			// Records in the property store that a file browser instance exists; onDestroy removes
			// the same key. A failure is only logged, so the screen still opens.
			PropertiesProvider.putValue(KyssConstants.STACk_FILEBROWSER_IN, Boolean.TRUE);
		} catch (InvalidArgumentException e) {
			Log.w(KyssConstants.getLogTag(), "Error while registering FBA", e);
		}
		
		Intent intent = getIntent(); 
		Log.i(KyssConstants.getLogTag(), "TAGS: " + Build.TAGS + "; BOARD: " + Build.BOARD + "; HARDWARE: " + Build.HARDWARE + "; BRAND: " + Build.BRAND
				+ "; DEVICE: " + Build.DEVICE + "; MODEL: " + Build.MODEL);
		Log.i(KyssConstants.getLogTag(), "Intent: " + intent.getAction() + ", mime=" + intent.getType() 
				+ ", categories=" + intent.getCategories() + ", extras=" + intent.getExtras());
		// On API 16 and above the Up arrow is shown only when the caller passed ProvideGoingBack
		// as true; onNavigateUp then closes the screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActionBar actionBar = getActionBar();
			if(intent.getBooleanExtra("com.jt18565.kyss.ProvideGoingBack", false)) { //method invoked from app and not from other browser
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		} 
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.file_browser_activity);
		
		FileListView fileList = findViewById(R.id.file_browser_list);
		//follow list events
		fileList.setOnFileViewPressed(new OnFileViewListener(this));
		// Each directory change clears the select-all toggle, points the breadcrumb at the new
		// path, scrolls the breadcrumb back to its left edge and asks for the menu to be prepared
		// again for the new folder.
		fileList.setOnPathChangeListener(new AbstractFileListView.OnPathChangeListener() {
			@Override
			public void onPathChanged(File newPath) {
				uncheckSelectAll();
				PathShortcutView pathShortcut = findViewById(R.id.file_browser_path);
        		pathShortcut.setPath(newPath);
        		
        		HorizontalScrollView scrollView = findViewById(R.id.file_browser_path_scroll);
        		scrollView.scrollTo(0, 0);
        		
        		FileBrowserActivity.this.invalidateOptionsMenu();
			}
		});
		//follow selection e menu
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Log.i(KyssConstants.getLogTag(), parent.getClass().getSimpleName() + " " + view.getClass().getSimpleName());
        		// A tap opens a row only when settings exist, open-on-touch is on and the row is a
        		// regular file; folders and non-File rows do nothing in this listener.
        		if(getExplorerSettings() != null && getExplorerSettings().getOpenOnTouch()) {
            		View list = FileBrowserActivity.this.findViewById(R.id.file_browser_list);
            		if(list != null) {
            			Object item = ((FileListView)list).getItemAtPosition(position); 
            			if(item instanceof File && ((File)item).isFile()) {
            				FileBrowserActivity.this.onOpenFile((File)item);
            			}
        			}
        		}
			}
		});
		// Selection changes only request menu re-preparation; the enabled states are worked out in
		// onPrepareOptionsMenu.
		fileList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FileBrowserActivity.this.invalidateOptionsMenu();
                Log.i(KyssConstants.getLogTag(), "FileBrowserActivity.OnItemSelectedListener onItemSelected: ");
			} 
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                FileBrowserActivity.this.uncheckSelectAll();
                FileBrowserActivity.this.invalidateOptionsMenu();
            }
        });
		//activate context menu
		registerForContextMenu(fileList);
		// The toggle selects or deselects every row to match its new checked state, then refreshes
		// the menu.
		ImageToggleButton selectAllButton = findViewById(R.id.file_browser_select_all); 
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v instanceof ImageToggleButton) {
	        		View list = FileBrowserActivity.this.findViewById(R.id.file_browser_list);
	        		if(list != null && list instanceof FileListView) {
	        			((FileListView)list).selectAll(((ImageToggleButton)v).isChecked());
	        			FileBrowserActivity.this.invalidateOptionsMenu();
	        		}
				}
			}
		});
		// Tapping a breadcrumb segment jumps the list straight to that folder and clears the
		// select-all toggle.
		PathShortcutView pathView = findViewById(R.id.file_browser_path);
		pathView.setOnFolderClickListener(new PathShortcutView.OnFolderClickListener() {
			@Override
			public void OnFolderClicked(File folder) {
				FileListView folderList = findViewById(R.id.file_browser_list);
        		folderList.setCurrentDir(folder);
        		uncheckSelectAll();
			} 
		});

		//To select file as returned object
		if(JAdv.equals(intent.getAction(), Intent.ACTION_GET_CONTENT)
				|| JAdv.equals(intent.getAction(), Intent.ACTION_PICK)) {
			if(intent.getBooleanExtra("com.jt18565.kyss.ChoseOnlyFolders", false)) {
				setTitle(getResources().getString(R.string.folder_chooser_name));
			} else if(getIntent().getBooleanExtra("com.jt18565.kyss.ChoseFilesOrFolders", false)) {
				setTitle(getResources().getString(R.string.file_or_folder_chooser_name));
			} else {
				setTitle(getResources().getString(R.string.file_chooser_name));
			}
			
			// The hasExtra check leaves the list's folder-only setting untouched when the caller
			// sent no such flag.
			if(intent.hasExtra("com.jt18565.kyss.ChoseOnlyFolders")) {
				fileList.setShowOnlyFolders(intent.getBooleanExtra("com.jt18565.kyss.ChoseOnlyFolders", false));
			}
			if(intent.getType() != null) {
				fileList.setFilteringMimeType(intent.getType());  
			}
			// The Done button is made visible only in chooser mode.
			View view = findViewById(R.id.file_browser_done);
			if(view != null) { view.setVisibility(View.VISIBLE); }
		}
		
		Log.i(KyssConstants.getLogTag(), "FileBrowserActivity onCreate: " + savedInstanceState);
		// Hands the saved state, which is null on first creation, to resumeTask.
		resumeTask(savedInstanceState);
	}

	/**
	 * Only clears the toggle's checked state; row selection is left as it is.
	 */
	protected void uncheckSelectAll() {
		View view = findViewById(R.id.file_browser_select_all);
		if(view != null && view instanceof ImageToggleButton) {
			((ImageToggleButton)view).setChecked(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	     // Inflate the menu items
	     getMenuInflater().inflate(R.menu.file_browser_menu, menu);
	     return true;
	}
	

	/**
	 * Runs each time the menu is invalidated and recomputes every item from the current selection
	 * and the file action buffer. The crypto "here" items stay enabled when the buffer already
	 * holds the matching action, so files can be chosen in one folder and processed after
	 * navigating elsewhere. When the superclass declines, false is returned and the menu is not
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(super.onPrepareOptionsMenu(menu)) {
			
			MenuItem menuItem;
			menuItem = menu.findItem(R.id.menu_file_browser_search);
			// HideFindMenuItem hides search; when the intent has no extras at all, the item's
			// visibility is left as inflated.
			if(menuItem != null && getIntent() != null && getIntent().getExtras() != null) {
				if(getIntent().getExtras().getBoolean("com.jt18565.kyss.HideFindMenuItem", false)) {
					menuItem.setVisible(false);
				} else {
					menuItem.setVisible(true);
				}
			}
			
			// Initial paste state comes from buffer emptiness; when the list exists it is replaced
			// by the action-based rule further down.
			menuItem = menu.findItem(R.id.menu_file_browser_paste);
			if(menuItem != null) {
				if(!getFileActionBuffer().isEmpty()) { 
					menuItem.setEnabled(true);
				} else {
					menuItem.setEnabled(false);
				}
			}
			FileListView fileList = findViewById(R.id.file_browser_list);
			if(fileList != null) {
				List<File> selected = fileList.getSelectedFiles();
				boolean enableCryptography = (KyssConstants.isKeyPhraseSet(getWidgetIdForKeyPhrase()) && KyssConstants.canEncrypt(selected));
				// Example: with no key phrase set but ENCRYPT in the buffer, enableCryptography is
				// false, so select-to-encode is disabled while encrypt-here stays enabled.
				boolean enableEncryptHere = (enableCryptography || JAdv.equals(FileAction.ENCRYPT, getFileActionBuffer().getAction()));
				boolean enableDecryptHere = (enableCryptography || JAdv.equals(FileAction.DECRYPT, getFileActionBuffer().getAction()));
				boolean enableUnzip = KyssConstants.canUnzip(selected);
				boolean enableZip = true;
				boolean enableCopyMove = true;
				boolean enableSendTo = true;
				
				// Without a selection, zip, copy, move, delete and every send item are disabled;
				// delete shares the copy/move flag.
				if(selected == null || selected.isEmpty()){
					enableZip = false;
					enableCopyMove = false;
					enableSendTo = false;
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_send_mail);
				if(menuItem != null) {
					menuItem.setEnabled(enableSendTo);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_send_to_dropbox);
				if(menuItem != null) {
					menuItem.setEnabled(enableSendTo);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_send_to_somewhere);
				if(menuItem != null) {
					menuItem.setEnabled(enableSendTo);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_select_to_decode);
				if(menuItem != null) {
					menuItem.setEnabled(enableCryptography);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_select_to_encode);
				if(menuItem != null) {
					menuItem.setEnabled(enableCryptography);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_decode);
				if(menuItem != null) {
					menuItem.setEnabled(enableDecryptHere);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_encode);
				if(menuItem != null) {
					menuItem.setEnabled(enableEncryptHere);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_select_to_unzip);
				if(menuItem != null) {
					menuItem.setEnabled(enableUnzip);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_select_to_zip);
				if(menuItem != null) {
					menuItem.setEnabled(enableZip);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_zip_here);
				if(menuItem != null) {
					menuItem.setEnabled(enableZip || JAdv.equals(FileAction.ZIP, getFileActionBuffer().getAction()));
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_unzip_here);
				if(menuItem != null) {
					menuItem.setEnabled(enableUnzip || JAdv.equals(FileAction.UNZIP, getFileActionBuffer().getAction()));
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_copy);
				if(menuItem != null) {
					menuItem.setEnabled(enableCopyMove);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_move);
				if(menuItem != null) {
					menuItem.setEnabled(enableCopyMove);
				}
				
				menuItem = menu.findItem(R.id.menu_file_browser_delete);
				if(menuItem != null) {
					menuItem.setEnabled(enableCopyMove);
				}
				
				// Final paste rule: enabled when the buffer action is COPY, MOVE or UNZIP,
				// whatever the buffer's emptiness, overriding the earlier setting; onPasteFiles
				// shows a toast if the buffer turns out empty.
				menuItem = menu.findItem(R.id.menu_file_browser_paste);
				if(menuItem != null) {
					if(JAdv.equals(FileAction.COPY, getFileActionBuffer().getAction()) 
								|| JAdv.equals(FileAction.MOVE, getFileActionBuffer().getAction())) {
						menuItem.setEnabled(true);
					} else if(JAdv.equals(FileAction.UNZIP, getFileActionBuffer().getAction())){
						menuItem.setEnabled(true);
					} else {
						menuItem.setEnabled(false);
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Dispatches on the item id; handled ids return true and unknown ids go to the superclass.
	 * Buffer-style actions pass the list id to onSelectToDoSmthg.
	 */
	@Override
	public boolean onOptionsItemSelectedAdv(MenuItem item) {
		switch(item.getItemId()) {
			// Opens another browser at the current directory using the intent built by
			// OnFileViewListener.makeIntent.
			case R.id.menu_file_view_new:
				FileListView fileList = findViewById(R.id.file_browser_list);
				File current = fileList.getCurrentDir();
				Intent intent = OnFileViewListener.makeIntent(this, current);
				startActivity(intent);
				break;
			case R.id.menu_file_browser_select_to_encode:
				onSelectToDoSmthg(FileAction.ENCRYPT, R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_select_to_decode:
				onSelectToDoSmthg(FileAction.DECRYPT, R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_encode:
				onEncryptFiles(R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_decode:
				onDecryptFiles(R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_load_key:
				onLoadKey();
				break;
			case R.id.menu_file_browser_search:
				onSearch();
				break;
			case R.id.menu_file_browser_new_folder:
				onCreateFolder();
				break;
			case R.id.menu_file_browser_copy:
				onSelectToDoSmthg(FileAction.COPY, R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_move:
				onSelectToDoSmthg(FileAction.MOVE, R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_paste:
				onPasteFiles();
				break;
			case R.id.menu_file_browser_delete:
				onDeleteFiles(R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_select_to_zip:
				onSelectToDoSmthg(FileAction.ZIP, R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_select_to_unzip:
				onSelectToDoSmthg(FileAction.UNZIP, R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_zip_here:
				onZipHere();
				break;
			case R.id.menu_file_browser_unzip_here:
				onUnZipHere();
				break;
			case R.id.menu_file_browser_send_mail:
				onSendMail(R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_send_to_dropbox:
				onSendToDropBox(R.id.file_browser_list);
				break;
			case R.id.menu_file_browser_send_to_somewhere:
				onSendToSomewhere(R.id.file_browser_list);
				break;
			case R.id.menu_help:
				onHelp();
				break;
			case R.id.menu_log_view:
				Intent logViewIntent = new Intent();
				logViewIntent.setClass(this, LogViewActivity.class);
				logViewIntent.setAction(Intent.ACTION_VIEW);
				startActivity(logViewIntent); 
				break;
			default:
				return super.onOptionsItemSelectedAdv(item);
		}
		return true;
	}
	
	/**
	 * The search screen receives the current directory as a file URI in the intent data.
	 */
	private void onSearch() {
		FileListView fileList = findViewById(R.id.file_browser_list);
		Intent intent = new Intent();
		intent.setClass(this, FileSearchActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		File current = fileList.getCurrentDir();
		Uri uri = Uri.fromFile(current);
		intent.setData(uri);
		startActivity(intent);
	}
	
	/**
	 * Help is launched straight away when nothing needs extracting; otherwise HelpTask runs on a
	 * pool thread with the help path and an empty string. Any exception is logged and shown as a
	 * toast.
	 */
	private void onHelp() {
		try {
			if(!doesHelpToBeExtracted()) {
				launchHelp("");
			} else {
				new HelpTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getHelpPath(), "");
			}
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "FileBrowserActivity#onHelp", e);
			Toast.makeText(this, "Sorry, help cannot be extracted.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The list's selected item, cast to File, is passed to LoadKeyTask as its only argument.
	 */
	private void onLoadKey() {
		FileListView fileList = findViewById(R.id.file_browser_list);
		if(fileList != null) {
			new LoadKeyTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (File)fileList.getSelectedItem());
		}
	}
	
	/**
	 * Argument layout: index 0 is the destination (current directory) and the rest are the files
	 * to zip. Example: two files in /sdcard/a give args = [/sdcard/a, f1, f2]. An empty file list
	 * stops early with a toast.
	 */
	private void onZipHere() {
		List<File> files = getFilesToZip(R.id.file_browser_list);
		if(files.isEmpty()){
			Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
			return;
		}
		FileListView fileList = findViewById(R.id.file_browser_list);
		if(fileList != null) {
			File[] args = new File[files.size() + 1];
			args[0] = fileList.getCurrentDir();
			for(int i = 0; i < files.size(); i++) {
				args[i + 1] = files.get(i);
			}
			new StartZipTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}
	
	/**
	 * Same layout as onZipHere: the destination at index 0, then the archives to extract.
	 */
	private void onUnZipHere() {
		List<File> files = getFilesToUnZip(R.id.file_browser_list);
		if(files.isEmpty()){
			Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
			return;
		}
		FileListView fileList = findViewById(R.id.file_browser_list);
		if(fileList != null) {
			File[] args = new File[files.size() + 1];
			args[0] = fileList.getCurrentDir();
			for(int i = 0; i < files.size(); i++) {
				args[i + 1] = files.get(i);
			}
			new StartUnzipTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}
	
	/**
	 * Only File rows other than ".." get a menu. Open needs a regular file; Decrypt needs a
	 * regular file, a key phrase for this widget and a .cyt name; Encrypt needs a regular file and
	 * a key phrase. Other inflated items keep their default state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    FileListView fileList = findViewById(R.id.file_browser_list);
	    if(fileList != null) {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	Object item = fileList.getItemAtPosition(info.position);
	    	Log.i(KyssConstants.getLogTag(), "onCreateContextMenu: item - " + item.getClass().getName());
	    	
	    	if(item instanceof File && !((File)item).getName().equals("..")) {
	    		File file = (File) item;
	    		
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.file_browser_popup_menu, menu);
        		for(int i = 0; i < menu.size(); i++) {
        			MenuItem menuItem = menu.getItem(i);
        			if(menuItem.getItemId() == R.id.popup_file_browser_open) {
        				if(file.isFile()) {
        					menuItem.setEnabled(true);
        				} else {
        					menuItem.setEnabled(false);
        				}
        			} else if(menuItem.getItemId() == R.id.popup_file_browser_decrypt) {
        				if(file.isFile() && KyssConstants.isKeyPhraseSet(getWidgetIdForKeyPhrase())) {
        					// Lower-casing with Locale.US keeps the suffix check from depending on
        					// the device language, so "DATA.CYT" matches as well.
        					if(file.getName().toLowerCase(Locale.US).endsWith(".cyt")){
                				menuItem.setEnabled(true);
                			} else {
                				menuItem.setEnabled(false);
                			}
        				} else {
        					menuItem.setEnabled(false);
        				}
        			} else if(menuItem.getItemId() == R.id.popup_file_browser_encrypt) {
        				if(file.isFile() && KyssConstants.isKeyPhraseSet(getWidgetIdForKeyPhrase())) {
        					menuItem.setEnabled(true);
        				} else {
        					menuItem.setEnabled(false);
        				}
        			}
        		}
        		Log.i(KyssConstants.getLogTag(), "onCreateContextMenu: inflated");
    		}
    	}
	}
	
	/**
	 * Finds the long-pressed row from the menu position; a non-File row returns false. Each known
	 * id acts on that single file, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelectedAdv(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileListView fileList = findViewById(R.id.file_browser_list);
        if(fileList != null) {
        	Object selected = fileList.getItemAtPosition(info.position); 
        	if(!(selected instanceof File)) {
		    	return false;
		    }
	        switch (item.getItemId()) {
	    		case R.id.popup_file_browser_encrypt:
	        		onEncryptFile((File)selected);
	        		return true;
	        	case R.id.popup_file_browser_decrypt:
	        		onDecryptFile((File)selected);
		            return true;
	            case R.id.popup_file_browser_open:
	                onOpenFile((File)selected);
	                return true;
	            case R.id.popup_file_browser_rename:
	                onRename((File)selected);
	                return true;
	            case R.id.popup_file_browser_delete:
	                onDeleteFile((File)selected);
	                return true;
	            case R.id.popup_file_browser_copy:
	                onCopyFile((File)selected);
	                return true;
	            case R.id.popup_file_browser_move:
	                onMoveFile((File)selected);
	                return true;
	            case R.id.popup_file_browser_properties:
	                onFileProperties((File)selected);
	                return true;
	            default:
	                return super.onContextItemSelectedAdv(item);
	        }
        }
		return false;
	}
	
	/**
	 * Returns the choice to the caller with the custom RESULT action and RESULT_OK. Several files
	 * go as an EXTRA_STREAM list of file URIs; a single file goes as the intent data.
	 */
	public void onChosen(View v) {
		FileListView fileList = findViewById(R.id.file_browser_list);
		
		List<File> files = fileList.getSelectedFiles();
		// In folder-choosing modes an empty selection falls back to the current directory; in
		// plain file mode it falls through to the error dialog and the screen stays open.
		if((files == null || files.isEmpty()) && (getIntent().getBooleanExtra("com.jt18565.kyss.ChoseOnlyFolders", false) 
				|| getIntent().getBooleanExtra("com.jt18565.kyss.ChoseFilesOrFolders", false))) {
			//user might have forgotten to select folder, so let's use current folder
			files = new ArgsList<File>(new File[]{fileList.getCurrentDir()});  
		}
		if(files != null && !files.isEmpty()) {
			Intent result;
			if(files.size() > 1) {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for(File file : files) {
					uris.add(Uri.fromFile(file));
				}
				result = new Intent("com.jt18565.kyss.FileBrowserActivity.RESULT");
				result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			} else {
				result = new Intent("com.jt18565.kyss.FileBrowserActivity.RESULT", Uri.fromFile(files.get(0)));
			}
			this.setResult(Activity.RESULT_OK, result);
			dismissActivity();
		} else {
			MessageDialog.Builder builder = new MessageDialog.Builder(this);
			builder.setTitle(R.string.dialog_button_done_err_title);
			builder.setMessageView(R.string.file_browser_get_content_err_msg); 
			builder.addButtonView(MessageDialog.ButtonType.NEUTRAL, getResources().getString(R.string.dialog_button_ok), true, true);
			
			MessageDialog alert = MessageDialog.newInstance(builder, new MessageDialog.DialogResult<Object>());
			alert.show(getFragmentManager(), "dialog_err_msg");
		}
	}
	
	/**
	 * Reapplies the explorer settings on every start, so changes made while the screen was stopped
	 * take effect: select-all visibility, selection mode, hidden files and the sort comparator.
	 */
	@Override
	protected void onStart() {
		Log.i(KyssConstants.getLogTag(), "FileBrowserActivity$onStart started");
		super.onStart();
		ImageToggleButton selectAllButton = findViewById(R.id.file_browser_select_all);
		if(selectAllButton != null) {
			if(getExplorerSettings().getSingleSelection()) {
				selectAllButton.setVisibility(View.GONE);
			} else {
				selectAllButton.setVisibility(View.VISIBLE);
			} 
			selectAllButton.setChecked(false);
		}
		FileListView fileList = findViewById(R.id.file_browser_list);
		if(fileList != null) {
			if(getExplorerSettings().getSingleSelection()) {
				fileList.setSelectionMode(AbstractFileListAdapter.SelectionMode.SINGLE);
			} else {
				fileList.setSelectionMode(AbstractFileListAdapter.SelectionMode.MULTIPLE);
			}
			fileList.setShowHiddenFiles(getExplorerSettings().getShowHiddenFiles());
			fileList.setFileComparator(new MultyPropFileComparatorImpl(getExplorerSettings().getSortBy(), 
					getExplorerSettings().getSortCaseSensitive(), getExplorerSettings().getSortAsc(), 
					getExplorerSettings().getFoldersPlace()));
			
			// On a restart the current folder is kept: its contents are reloaded, the saved scroll
			// position restored and the file observer stopped in onStop is started again.
			if(stopped){
				fileList.refreshFiles();
				fileList.smoothScrollToPosition(firstVisiblePosition);
				fileList.startFileObserver();
				invalidateOptionsMenu();
			} else {
				// On a first start the initial target is the search URI path, else the saved
				// START_DIR, else root; a path that no longer exists counts as none. A file goes
				// to setCurrentFile and a folder to setCurrentDir.
				try {
					File file = getFileToFind(getIntent());
					if(file == null) {
						String path = PropertiesProvider.getValue(getApplicationContext(), "KYSS.properties", KyssConstants.START_DIR, (String)null);
						if(path != null) {
							file = new File(path);
						}
					}
					if(file != null && !file.exists()) {
						file = null;
					}
					if(file != null) {
						if(file.isFile()) {
							fileList.setCurrentFile(file);
						} else { 
							fileList.setCurrentDir(file);
						}
						Log.i(KyssConstants.getLogTag(), "FileBrowserActivity onStart: currentDir initialized");
					} else {
						fileList.initializeRoot();
						Log.i(KyssConstants.getLogTag(), "FileBrowserActivity onStart: root initialized");
					}
				} catch (Exception e) {
					// Any failure while choosing the start folder falls back to the root.
					Log.w(KyssConstants.getLogTag(), "FileBrowserActivity OnStart", e);
					fileList.initializeRoot();
					Log.i(KyssConstants.getLogTag(), "FileBrowserActivity onStart: root initialized");
				}
			}
		}
		// Cleared after both branches, so only a later onStop can select the restart branch again.
		stopped = false;
		Log.i(KyssConstants.getLogTag(), "FileBrowserActivity$onStart done");
	}
	
	/**
	 * Returns the data URI's path only for ACTION_SEARCH intents; null for other actions, a null
	 * intent, or a missing URI or path.
	 */
	private File getFileToFind(Intent intent) {
		if(intent != null && JAdv.equals(Intent.ACTION_SEARCH, intent.getAction())) {
			Uri uri = intent.getData();
			if(uri != null) {
				String path = uri.getPath();
				if(path != null) {
					return new File(path);
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		Log.d(KyssConstants.getLogTag(), "onResume");
	}
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		Log.d(KyssConstants.getLogTag(), "onPause");
	}
	/**
	 * The scroll position is read before the observer stops; memorizeData persists the folder, and
	 * stopped is set last so the next onStart takes the restart branch.
	 */
	@Override
	protected void onStop() {
		Log.i(KyssConstants.getLogTag(), "FileBrowserActivity$onStop started");
		super.onStop();
		FileListView fileList = findViewById(R.id.file_browser_list);
		firstVisiblePosition = fileList.getFirstVisiblePosition();
		fileList.stopFileObserver();
		memorizeData();
		stopped = true;
		Log.i(KyssConstants.getLogTag(), "FileBrowserActivity$onStop done");		
	}
	
	/**
	 * Releases the list's thumbnail buffer, resets the fields and removes the marker set in
	 * onCreate before calling super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		Log.i(KyssConstants.getLogTag(), "onDstroy");
		FileListView fileList = findViewById(R.id.file_browser_list);
		fileList.clearThumbNailBuffer();
		stopped = false;
		paused = false;
		firstVisiblePosition = 0;
		try {
			PropertiesProvider.removeValue(KyssConstants.STACk_FILEBROWSER_IN);
		} catch (InvalidArgumentException e) {
			Log.w(KyssConstants.getLogTag(), "Error while unregistering FBA", e);
		}
		super.onDestroy();
	}
	
	/**
	 * Saves the current directory as START_DIR in KYSS.properties only for ACTION_MAIN launches,
	 * so chooser and search launches leave the start folder alone. Errors are only logged.
	 */
	private void memorizeData() {
		try {
			if(JAdv.equals(Intent.ACTION_MAIN, getIntent().getAction())) {
				FileListView fileList = findViewById(R.id.file_browser_list);
				if(fileList != null) {
					File currentDir = fileList.getCurrentDir();
					PropertiesProvider.putValue(getApplicationContext(), "KYSS.properties", KyssConstants.START_DIR, currentDir.getPath());
					Log.i(KyssConstants.getLogTag(), "memorizeData Saved");
				}
			}
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "memorizeData", e);
		}
	}
	
	/**
	 * Encrypts one file into its own parent folder using the key phrase text and charset from
	 * checkaoutKeyPhraseData; an InvalidArgumentException is shown as an error dialog with its
	 * message.
	 */
	protected void onEncryptFile(File file) {
		try {
			Pair<String, Charset> keyPhrase = checkaoutKeyPhraseData();
			new EncriptionTask(this, file.getParentFile(), keyPhrase.first, keyPhrase.second).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArgsList<File>(new File[]{file}));
		} catch (InvalidArgumentException e) {
			MessageDialog.messageBox(this, getResources().getString(R.string.error_title), e.getMessage());
		}
	}
	
	/**
	 * Mirror of onEncryptFile, writing the decrypted output into the file's parent folder.
	 */
	protected void onDecryptFile(File file) {
		try {
			Pair<String, Charset> keyPhrase = checkaoutKeyPhraseData();
			new DecriptionTask(this, file.getParentFile(), keyPhrase.first, keyPhrase.second).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArgsList<File>(new File[]{file}));
		} catch (InvalidArgumentException e) {
			MessageDialog.messageBox(this, getResources().getString(R.string.error_title), e.getMessage());
		}
	}
	
	/**
	 * Regular files go to DeletionTask as a one-element list; anything for which isFile is false,
	 * folders included, goes to DeleteFolderTask.
	 */
	protected void onDeleteFile(File file) {
		if(file.isFile()) {
			new DeletionTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArgsList<File>(new File[]{file}));
		} else {
			new DeleteFolderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
		}
	}
	
	/**
	 * Replaces any earlier buffer content with this one file under COPY; the menu refresh then
	 * enables paste.
	 */
	protected void onCopyFile(File file) {
		getFileActionBuffer().setBuffer(FileAction.COPY, new ArgsList<File>(new File[]{file}));
		invalidateOptionsMenu();
	}
	
	/**
	 * Same as onCopyFile but records MOVE.
	 */
	protected void onMoveFile(File file) {
		getFileActionBuffer().setBuffer(FileAction.MOVE, new ArgsList<File>(new File[]{file}));
		invalidateOptionsMenu();
	}
	
	/**
	 * Does nothing when the buffer has no action; otherwise starts PasteTask with the buffer's
	 * action, the current directory as target and the buffered files.
	 */
	protected void onPasteFiles() {
		if(getFileActionBuffer().getAction() != null) {
			if(getFileActionBuffer().isEmpty()) {
				Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
			} else {
				FileListView fileList = findViewById(R.id.file_browser_list);
				if(fileList != null) {
					new PasteTask(this, getFileActionBuffer().getAction(), fileList.getCurrentDir())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getFileActionBuffer().getBuffer());
				}
			}
		}
	}
	
	/**
	 * With the close-app setting on, back closes the screen; otherwise it moves up one folder and
	 * closes only when there is no parent. If the setting lookup fails, the exception is logged
	 * and the screen stays open.
	 */
	@Override
	public void onBackPressed() {
		try {
			Boolean closeApp = PropertiesProvider.getValue(this, "KYSS.properties", KyssConstants.SETTING_RETURN_CLOSES_APP, KyssConstants.SETTING_RETURN_CLOSES_APP.getDefaultValue());
			if(closeApp) {	
				dismissActivity();
			} else if(!goUpThePath()) {
				dismissActivity();
			}
		} catch (InvalidArgumentException e) {
			Log.w(KyssConstants.getLogTag(), "onBackPressed", e);
		}
	}

	/**
	 * Unless opened from inside the app with ProvideGoingBack, removes the stored key phrase for
	 * this widget before finishing.
	 */
	private void dismissActivity() { //and clean field to have clean memory
        if(getIntent() == null || !getIntent().getBooleanExtra("com.jt18565.kyss.ProvideGoingBack", false)) {
        	try {
        		PropertiesProvider.removeValue(KeyPhraseProperty.getInstance(getWidgetIdForKeyPhrase()));
			} catch (InvalidArgumentException e) {
				Log.w(KyssConstants.getLogTag(), "dismissActivity", e);
			}
        }
        super.finish();
	}

	/**
	 * Returns true after moving to the parent folder, and false at a root such as "/" where
	 * getParentFile is null.
	 */
	private boolean goUpThePath() {
		View view = findViewById(R.id.file_browser_list);
		if(view != null && view instanceof FileListView ) {
			File parent = ((FileListView)view).getCurrentDir().getParentFile();
			if(parent != null) {
				((FileListView)view).setCurrentDir(parent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts RenameTask on a pool thread with the single file.
	 */
	public void onRename(File file) {
    	new RenameTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
    }
	
    /**
     * Starts CreateFolderTask with the given folder; the overload below passes the current
     * directory instead.
     */
    public void onCreateFolder(File folder) {
    	new CreateFolderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder);
    }
    
    public void onCreateFolder() {
    	FileListView fileList = findViewById(R.id.file_browser_list);
    	if(fileList != null) {
    		new CreateFolderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileList.getCurrentDir());
		}
    }
    
    /**
     * The Up arrow, shown only with ProvideGoingBack, calls finish directly rather than
     * dismissActivity.
     */
    @Override 
    public boolean onNavigateUp() {
    	this.finish();
        return true;
    }

}
