/*
 * Base activity for screens that show file lists. It gathers the files to act on and hands them to
 * encryption, decryption, deletion, sharing, opening and properties actions. Files come from the
 * list view whose id the caller passes. When that view has no usable selection, the encrypt,
 * decrypt, zip and unzip getters fall back to the file action buffer, which onSelectToDoSmthg
 * filled earlier with an action and its files. Reading a selection or the buffer clears it and
 * calls invalidateOptionsMenu so the menu can follow. Encryption and decryption check the key
 * phrase and charset first, then start one background task per output folder.
 */
package com.jt18565.kyss;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.util.io.FileAdv;
import com.jt18565.kyss.fs.FileAction;
import com.jt18565.kyss.fs.FileActionBuffer;
import com.jt18565.kyss.fs.fileview.AbstractFileListView;
import com.jt18565.kyss.fs.fileview.FileListView;
import com.jt18565.kyss.task.crypto.DecriptionTask;
import com.jt18565.kyss.task.crypto.EncriptionTask;
import com.jt18565.kyss.task.fs.DeletionTask;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.InvalidArgumentException;
import util.LogicalCheckException;
import util.collections.ArgsList;
import util.jAdv.JAdv;

public abstract class AbstractFileListActivity extends AbstractKyssActivity {
	/**
	 * Holds an action together with the files chosen for it; shared by every list on this activity
	 * and emptied by the getFilesTo* method whose action matches.
	 */
	private FileActionBuffer fileActionBuffer = new FileActionBuffer();
	/**
	 * Null until onStart first reads the stored values; reread on every start.
	 */
	private ExplorerSettingsValues explorerSettings;
	
	public FileActionBuffer getFileActionBuffer() {
		return this.fileActionBuffer;
	}

	public ExplorerSettingsValues getExplorerSettings() {
		return this.explorerSettings;
	}

	protected void setExplorerSettings(ExplorerSettingsValues settings) {
		this.explorerSettings = settings;
	}
	
	/**
	 * Prefers the view's current selection. Only when that is empty, or the id finds no view, does
	 * it take the buffer, and then only if the buffer was filled for ENCRYPT. Whichever source is
	 * read is cleared, so an immediate second call returns an empty list. The cast throws
	 * ClassCastException if the id names a view that is not an AbstractFileListView.
	 */
	protected List<File> getFilesToEncrypt(int fileListViewId) {
		final List<File> fileList = new ArgsList<File>();
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			fileList.addAll(fileListView.getSelectedFiles());
			fileListView.setFileSelection(null);
		}
		if (fileList.isEmpty()) { // try to get file buffer
			if (JAdv.equals(FileAction.ENCRYPT, this.getFileActionBuffer().getAction())) {
				fileList.addAll(this.getFileActionBuffer().getBuffer());
				this.getFileActionBuffer().setBuffer(null, null); // clear
			}
		}
		this.invalidateOptionsMenu();
		return fileList;
	}
	
	/**
	 * Same rules as getFilesToEncrypt, but the buffer is used only when its action is DECRYPT.
	 */
	protected List<File> getFilesToDecrypt(int fileListViewId) {
		final List<File> fileList = new ArgsList<File>();
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			fileList.addAll(fileListView.getSelectedFiles());
			fileListView.setFileSelection(null);
		}
		if (fileList.isEmpty()) { // try to get file buffer
			if (JAdv.equals(FileAction.DECRYPT, this.getFileActionBuffer().getAction())) {
				fileList.addAll(this.getFileActionBuffer().getBuffer());
				this.getFileActionBuffer().setBuffer(null, null); // clear
			}
		}
		this.invalidateOptionsMenu();
		return fileList;
	}
	
	/**
	 * Same rules as getFilesToEncrypt, with the buffer used only for a ZIP action.
	 */
	protected List<File> getFilesToZip(int fileListViewId) {
		final List<File> fileList = new ArgsList<File>();
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			fileList.addAll(fileListView.getSelectedFiles());
			fileListView.setFileSelection(null);
		}
		if (fileList.isEmpty()) { // try to get file buffer
			if (JAdv.equals(FileAction.ZIP, this.getFileActionBuffer().getAction())) {
				fileList.addAll(this.getFileActionBuffer().getBuffer());
				this.getFileActionBuffer().setBuffer(null, null); // clear
			}
		}
		this.invalidateOptionsMenu();
		return fileList;
	}
	
	/**
	 * Like getFilesToEncrypt, except the selection is taken only if every selected file ends in
	 * .zip.
	 */
	protected List<File> getFilesToUnZip(int fileListViewId) {
		final List<File> fileList = new ArgsList<File>();
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			List<File> selectedFiles = fileListView.getSelectedFiles();
			boolean canUnZip = true;
			// One non-.zip file rejects the whole selection: for a.zip and notes.txt the loop
			// stops at notes.txt, the selection stays set and the list stays empty, so the UNZIP
			// buffer is tried instead. Locale.US makes the lower-casing independent of the device
			// language, so A.ZIP matches too.
			for(File file : selectedFiles) {
				if (!file.getName().toLowerCase(Locale.US).endsWith(".zip")) {
					canUnZip = false;		
					break;
				}
			}
			if (canUnZip) {
				fileList.addAll(selectedFiles);
				fileListView.setFileSelection(null);
			}
		}
		if (fileList.isEmpty()) { // try to get file buffer
			if (JAdv.equals(FileAction.UNZIP, this.getFileActionBuffer().getAction())) {
				fileList.addAll(this.getFileActionBuffer().getBuffer());
				this.getFileActionBuffer().setBuffer(null, null); // clear
			}
		}
		this.invalidateOptionsMenu();
		return fileList;
	}

	/**
	 * Shares the selected files with any app that handles ACTION_SEND or ACTION_SEND_MULTIPLE;
	 * does nothing at all when the id finds no view.
	 */
	protected void onSendToSomewhere(int fileListViewId) {
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			List<File> fileList = fileListView.getSelectedFiles();
			if (!fileList.isEmpty()) {
				final ArrayList<Uri> fileUris = new ArrayList<Uri>(fileList.size());
				for (final File file : fileList) {
					fileUris.add(Uri.fromFile(file));
				}
				final Intent sendIntent;
				// A single file travels as one Uri extra with ACTION_SEND; two or more need
				// ACTION_SEND_MULTIPLE with a Uri list under the same EXTRA_STREAM key.
				if (fileUris.size() == 1) {
					sendIntent = new Intent(Intent.ACTION_SEND);
				}
				else {
					sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				}
				sendIntent.setType("*/*");
				if (fileUris.size() == 1) {
					sendIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
				}
				else {
					sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				}
				try {
					this.startActivity(sendIntent);
				} catch(ActivityNotFoundException ex) {
					Toast.makeText(this, R.string.error_no_email_application, Toast.LENGTH_LONG).show();
				}
				// The selection is cleared even when no app was found and only the toast was
				// shown.
				fileListView.setFileSelection(null);
				this.invalidateOptionsMenu();								
			}
			else {
				Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Same flow as onSendToSomewhere, but aimed at a single app package.
	 */
	protected void onSendToDropBox(int fileListViewId) {
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			List<File> fileList = fileListView.getSelectedFiles();
			if (!fileList.isEmpty()) {
				final ArrayList<Uri> fileUris = new ArrayList<Uri>(fileList.size());
				for (final File file : fileList) {
					fileUris.add(Uri.fromFile(file));
				}
				final Intent sendIntent;
				if (fileUris.size() == 1) {
					sendIntent = new Intent(Intent.ACTION_SEND);
				}
				else {
					sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				}
				sendIntent.setType("text/plain");
				// setPackage narrows the intent to that one package; if it is not installed,
				// startActivity throws ActivityNotFoundException and the toast below is shown.
				sendIntent.setPackage("com.dropbox.android");
				if (fileUris.size() == 1) {
					sendIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
				}
				else {
					sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				}
				try {
					this.startActivity(sendIntent);
				} catch(ActivityNotFoundException ex) {
					Toast.makeText(this, R.string.error_no_dropbox_application, Toast.LENGTH_LONG).show();
				}
				fileListView.setFileSelection(null);
				this.invalidateOptionsMenu();								
			}
			else {
				Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Same flow as onSendToSomewhere, with a mail MIME type.
	 */
	protected void onSendMail(int fileListViewId) {
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			List<File> fileList = fileListView.getSelectedFiles();
			if (!fileList.isEmpty()) {
				final ArrayList<Uri> fileUris = new ArrayList<Uri>(fileList.size());
				for (final File file : fileList) {
					fileUris.add(Uri.fromFile(file));
				}
				final Intent sendIntent;
				if (fileUris.size() == 1) {
					sendIntent = new Intent(Intent.ACTION_SEND);
				}
				else {
					sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				}
				// message/rfc822 asks for apps that handle mail messages rather than any share
				// target.
				sendIntent.setType("message/rfc822");
				if (fileUris.size() == 1) {
					sendIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
				}
				else {
					sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				}
				try {
					this.startActivity(sendIntent);
				} catch(ActivityNotFoundException ex) {
					Toast.makeText(this, R.string.error_no_email_application, Toast.LENGTH_LONG).show();
				}
				fileListView.setFileSelection(null);
				this.invalidateOptionsMenu();								
			}
			else {
				Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Opens the file in an app the user picks from a chooser; the MIME type comes from
	 * FileAdv.createIntentToViewFile and is logged.
	 */
	public void onOpenFile(File file) {
		try {
			final Intent openIntent = FileAdv.createIntentToViewFile(file);
			com.jt18565.aAdv.util.log.Log.i(KyssConstants.getLogTag(), "onOpenFile: mime=" + openIntent.getType() + " file=" + file.getName());
			this.startActivity(Intent.createChooser(openIntent, this.getResources().getString(R.string.file_msg_opening_choose)));
		}
		catch(Exception ex) {
			com.jt18565.aAdv.util.log.Log.w(KyssConstants.getLogTag(), "onOpenFile", ex);
			if (ex instanceof ActivityNotFoundException) {
				Toast.makeText(this, R.string.file_msg_opening_no_app, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, this.getResources().getString(R.string.file_msg_opening_error) + " " + ex.getLocalizedMessage(), 
					Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Returns the key phrase as first and its charset as second. An empty or null phrase, or a
	 * null charset, ends in a LogicalCheckException carrying a localized message; getKeyPhrase may
	 * also throw InvalidArgumentException.
	 */
	protected Pair<String, Charset> checkaoutKeyPhraseData() throws InvalidArgumentException {
		final String keyPhrase = this.getKeyPhrase();
		if ((keyPhrase == null) || (keyPhrase.length() <= 0)) {
			throw new LogicalCheckException(this.getResources().getString(R.string.error_key_phrase_empty));
		}
		final Charset charset = this.getKeyPhraseCharset();
		if (charset == null) {
			throw new LogicalCheckException(this.getResources().getString(R.string.error_title));
		}
		return new Pair<String, Charset>(keyPhrase, charset);
	}

	/**
	 * Files are taken first, which clears their selection or buffer, and the key phrase is checked
	 * after that. A failed check shows its message in a dialog and starts no task.
	 */
	protected void onEncryptFiles(int fileListViewId) {
		final List<File> fileList = this.getFilesToEncrypt(fileListViewId);
		if (fileList.isEmpty()) {
			Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
		}
		else {
			try {
				final Pair<String, Charset> keyPhraseData = this.checkaoutKeyPhraseData();
				// One task per target folder (see getTargetFolders). THREAD_POOL_EXECUTOR lets
				// the tasks run alongside other AsyncTasks instead of queueing behind them on the
				// default serial executor.
				for (final Map.Entry<File, List<File>> target : this.getTargetFolders(fileListViewId, fileList).entrySet()) {
					new EncriptionTask(this, target.getKey(), keyPhraseData.first, keyPhraseData.second)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target.getValue());
				}
			} catch (InvalidArgumentException ex) {
				MessageDialog.messageBox(this, this.getResources().getString(R.string.error_title), ex.getMessage());
			}
		}
	}
	
	/**
	 * Mirror of onEncryptFiles for decryption, with the same per-folder split and executor.
	 */
	public void onDecryptFiles(int fileListViewId) {
		final List<File> fileList = this.getFilesToDecrypt(fileListViewId);
		if (fileList.isEmpty()) {
			Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
		}
		else {
			try {
				final Pair<String, Charset> keyPhraseData = this.checkaoutKeyPhraseData();
				for (final Map.Entry<File, List<File>> target : this.getTargetFolders(fileListViewId, fileList).entrySet()) {
					new DecriptionTask(this, target.getKey(), keyPhraseData.first, keyPhraseData.second)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target.getValue());
				}
			} catch (InvalidArgumentException ex) {
				MessageDialog.messageBox(this, this.getResources().getString(R.string.error_title), ex.getMessage());
			}
		}
	}
	
	/**
	 * The output folders of encryption and decryption with their files: a browser list gives its
	 * current folder for all files; any other list (the search results) puts each output beside
	 * its source.
	 */
	private Map<File, List<File>> getTargetFolders(int fileListViewId, List<File> fileList) {
		// LinkedHashMap keeps the folders in the order their first file appears, so tasks start in
		// list order.
		final Map<File, List<File>> targets = new LinkedHashMap<File, List<File>>();
		final View fileListView = this.findViewById(fileListViewId);
		// A browser list sends every file to its current folder in one entry, whatever folders the
		// files came from.
		if (fileListView instanceof FileListView) {
			targets.put(((FileListView) fileListView).getCurrentDir(), fileList);
		}
		else {
			// Groups files by parent folder: /a/x, /b/y, /a/z give {/a: [x, z], /b: [y]}, so two
			// tasks start. A file with no parent goes under a null key, which LinkedHashMap
			// accepts.
			for (final File file : fileList) {
				if (!targets.containsKey(file.getParentFile())) {
					targets.put(file.getParentFile(), new ArgsList<File>());
				}
				targets.get(file.getParentFile()).add(file);
			}
		}
		return targets;
	}

	/**
	 * Opens FilePropertiesActivity with the file's Uri as data; any failure is logged and shown in
	 * a toast.
	 */
	public void onFileProperties(File file) {
		try {
			final Intent filePropertiesIntent = new Intent();
			filePropertiesIntent.setClass(this, FilePropertiesActivity.class);
			filePropertiesIntent.setAction(Intent.ACTION_VIEW);
			final Uri fileUri = Uri.fromFile(file);
			filePropertiesIntent.setData(fileUri);
			this.startActivity(filePropertiesIntent);
		}
		catch(Exception ex) {
			com.jt18565.aAdv.util.log.Log.w(KyssConstants.getLogTag(), "onFileProperties", ex);
			Toast.makeText(this, this.getResources().getString(R.string.file_msg_opening_error) + " " + ex.getLocalizedMessage(), 
				Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Passes the current selection to the file action buffer under the given action, for a later
	 * getFilesTo* call to read. Returns false if the view is missing or nothing is selected, but
	 * only the empty case shows a message. The short toast reports how many files were kept.
	 */
	protected boolean onSelectToDoSmthg(FileAction action, int fileListViewId, boolean showMessage) {
		boolean rval = true;
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			List<File> fileList = fileListView.getSelectedFiles();
			if (!fileList.isEmpty()) {
				this.getFileActionBuffer().setBuffer(action, fileList);
				this.invalidateOptionsMenu();
				if (showMessage) {
					Toast.makeText(this, this.getResources().getString(R.string.file_msg_files_selected, fileList.size()), 
							Toast.LENGTH_SHORT).show();
				}
				fileListView.setFileSelection(null);								
			}
			else {
				Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();
				rval = false;
			}
		}
		else {
			rval = false;
		}
		return rval;
	}
	
	/**
	 * Shows the count toast by default.
	 */
	protected boolean onSelectToDoSmthg(FileAction action, int fileListViewId) {
		return this.onSelectToDoSmthg(action, fileListViewId, true);
	}
	
	/**
	 * Deletes the selected files on a pool thread through DeletionTask. Unlike the send methods,
	 * it does not itself clear the selection or refresh the menu.
	 */
	protected void onDeleteFiles(int fileListViewId) {
		final AbstractFileListView<?> fileListView = 
				(AbstractFileListView<?>) this.findViewById(fileListViewId);
		if (fileListView != null) {
			List<File> fileList = fileListView.getSelectedFiles();
			if (fileList.isEmpty()) {
				Toast.makeText(this, R.string.error_files_not_selected, Toast.LENGTH_LONG).show();				
			}
			else {
				new DeletionTask(this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileList);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reading the settings here, after super.onStart, means values changed on another screen
		// take effect when this one comes back into view.
		this.setExplorerSettings(ExplorerSettingsValues.readValues(this));
	}


}
