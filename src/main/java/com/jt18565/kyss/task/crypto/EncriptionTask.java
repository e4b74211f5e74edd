/*
 * Encrypts a list of files one by one into a destination folder as a background task, with
 * two-level progress: files done, and percent of the current file. Resume state kept by the base
 * class (the index of the last finished file, the destination name, and the byte position and MAC
 * of the current file) is updated from the encrypter's progress callback. A run stopped for later
 * can therefore continue mid-file. Name clashes are settled through a dialog whose choices apply
 * to one file or to all. The outcome is returned as a dialog result: done, interrupted or failed.
 */
package com.jt18565.kyss.task.crypto;

import android.app.Activity;

import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.aAdv.util.system.AndroidSystem;
import com.jt18565.kyss.AbstractKyssActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;
import com.jt18565.kyss.task.fs.FileProgressAttributes;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import util.cipher.Encrypter;
import util.cipher.EncryptionListener;
import util.cipher.GostEncrypterImpl;
import util.io.IOProgressListener;

public class EncriptionTask extends AbstractCryptoTask {

	public EncriptionTask(Activity lcontext, File ldstDir, String lkeyPhrase, Charset lkeyPhraseCharset) {
		super(lcontext, ldstDir);
		this.setKeyPhrase(lkeyPhrase);
		this.setKeyPhraseCharset(lkeyPhraseCharset);
	}
	
	/**
	 * Sets only the activity; the key phrase, charset and destination read later come from
	 * base-class state.
	 */
	public EncriptionTask(Activity lcontext) {
		super(lcontext);
	}

	@Override
	protected String getProgressDialogTitle() {
		return this.getActivity().getResources().getString(R.string.dialog_encryption_title);
	}

	/**
	 * Only params[0] is read; the loop starts at getLastFileDone(), which is also the starting
	 * main progress value.
	 */
	@Override
	protected MessageDialog.DialogResult<String> doWorkInBackground(List<File>... params) {
		// Holds the single result; each outcome below, and the catch, sets it once before it is
		// returned.
		AtomicReference<MessageDialog.DialogResult<String>> r =  new AtomicReference<MessageDialog.DialogResult<String>>(); 
		List<File> filesToProcess = params[0];
		try
		{
			// On a resumed run the count of files worked on is kept, so the final done/not-done
			// message covers the earlier run too.
			if( ! this.isResuming() )
				this.setCountSomewhatDone(0);
			boolean success = true;
			MessageDialog.DoubleProgress progress = new MessageDialog.DoubleProgress();
			progress.setMaxValue( filesToProcess.size() );
			progress.setMaxSubValue(100);
			progress.setProgress(this.getLastFileDone());
			
			// The cast needs an AbstractKyssActivity; any other activity throws here and ends in
			// the EXCEPTED result from the catch.
			Encrypter lencrypter = ((AbstractKyssActivity)this.getActivity()).getEncrypter(this.getKeyPhrase(), this.getKeyPhraseCharset());
			
			for(int i = this.getLastFileDone();i < filesToProcess.size();i++)
			{
				if( this.isStopped() )
				{
					// stopping is not treated as a cancellation
					success = true;
					break;
				}
				File lf = filesToProcess.get(i);
				File lecf;
				boolean ldoit = true;
				// When resuming with a saved destination, that file and its saved percent are
				// reused and the clash dialog is skipped, since the partly written output already
				// exists.
				if( this.isResuming() && this.isLastDstFileNameSet() )
				{	
					lecf = new File(this.getLastDstFileName());
					progress.setSubProgress(lf.getName(), this.getLastFileProgress());
					this.publishProgress(progress);
					Log.i(KyssConstants.getLogTag(), "EncryptionTask resuming: "+this.getLastFileAttributes(lf)+" "+lf.getName());
				}
				else{
					this.resetLastFilePositions();
					this.setLastFileProgress(0f);
					this.setLastDstFileName(null);
					progress.setSubProgress( lf.getName(), this.getLastFileProgress() );
					this.publishProgress( progress );
					
					// For example, report.pdf becomes report.pdf.cyt in the destination folder.
					String lecfn = lf.getName()+"."+"cyt";
					lecf = new File(this.getDstDir(),lecfn);
					// A typed new name is checked again. Negative skips this file and neutral
					// overwrites once. Negative-for-all sets skip-all and neutral-for-all sets
					// overwrite-all. Positive-for-all or dismissing the dialog aborts the whole
					// run with success false.
					while( lecf.exists() && ! this.isOverwriteAll() )
					{
						if( this.isSkipAll() )
						{
							ldoit = false;
							break;
						}
						
						MessageDialog.DialogResult<String> lr = showFileExistsDialog(this.getActivity().getResources().getString(R.string.input_file_name_message_encrypted_exists)+". "+lineSeparator+this.getActivity().getResources().getString(R.string.input_file_name_message_another)+": ", lecf.getName());
						if( lr.getResultType().equals(MessageDialog.ResultType.BUTTON_POSITIVE) )
						{
							lecf = new File(this.getDstDir(),lr.getResult());
						}
						else
						if( lr.getResultType().equals(MessageDialog.ResultType.BUTTON_NEGATIVE) )
						{
							ldoit = false;
							break;
						}
						else
						if( lr.getResultType().equals(MessageDialog.ResultType.BUTTON_NEUTRAL) ){
							break;
						}
						else
						if( lr.getResultType().equals(MessageDialog.ResultType.BUTTON_POSITIVE_FOR_ALL) || lr.isDissmissed() )
						{
							ldoit = false;
							success = false;
							break;
						}
						else
						if( lr.getResultType().equals(MessageDialog.ResultType.BUTTON_NEGATIVE_FOR_ALL) )
						{
							this.setSkipAll(true);
							ldoit = false;
							break;
						}
						else
						if( lr.getResultType().equals(MessageDialog.ResultType.BUTTON_NEUTRAL_FOR_ALL) )
						{
							this.setOverwriteAll(true);
							break;
						}
						else{
							ldoit = false;
							break;
						}
					}
				}
				boolean ldoneCompletly = false;
				if( ldoit )
				{
					// On an emulator the GOST encrypter logs its progress and uses smaller read
					// and feedback steps.
					if( lencrypter instanceof GostEncrypterImpl && AndroidSystem.isAVD() )
					{
						((GostEncrypterImpl)lencrypter).setDoLoggingProgress(true);
						((GostEncrypterImpl)lencrypter).setFileReadStep(512);
						((GostEncrypterImpl)lencrypter).setFeedBackStep(2048);
					}
					// Saved before encrypting, so a later resume writes to the same file.
					this.setLastDstFileName(lecf.getAbsolutePath());
					final String lsrcFn = lf.getCanonicalPath();
					
					// The position and MAC saved under the canonical source path are handed to
					// encryptFile as the point to continue from.
					FileProgressAttributes lastFileAttributes = this.getLastFileAttributes(lsrcFn);
								
					ldoneCompletly = lencrypter.encryptFile(lf.getPath(), lecf.getPath(), new EncryptionListener(){
						@Override
						public IOProgressListener.ActionToTake onProgressMade(long lchunkDone,
								long lenDone, Long lastMAC, Long totalLen, Double percent) {
							// Keyed by the same canonical path read above; a null MAC is stored as
							// 0.
							EncriptionTask.this.setLastFilePosition(lsrcFn, lenDone, lastMAC==null?0:lastMAC);
							EncriptionTask.this.setLastFileProgress(percent.floatValue());
							progress.setSubProgress(percent.doubleValue());
							EncriptionTask.this.publishProgress(progress);
							// Cancel stops outright, shutdown stops so the run can resume,
							// otherwise encryption continues.
							return EncriptionTask.this.isCancelled() ? IOProgressListener.ActionToTake.STOP :
									EncriptionTask.this.isShutDown() ? IOProgressListener.ActionToTake.STOP_TO_RESUME_LATER : IOProgressListener.ActionToTake.CONTINUE;
						}
						@Override
						public void onFinished() {
						}
					}, lastFileAttributes.getFilePosition(),lastFileAttributes.getFileAC());
					
					
					// False means the listener stopped encryption; the file is still counted as
					// worked on below.
					if( ldoneCompletly ){
						Log.i(KyssConstants.getLogTag(), "EncriptionTask "+lf.getName()+" -> "+lecf.getName()+" done");
						progress.setSubProgress(100);
					}
					else
						Log.i(KyssConstants.getLogTag(), "EncriptionTask "+lf.getName()+" -> "+lecf.getName()+" interrupted");
					this.incCountSomewhatDone();
				}
				
				// Only the first file of a resumed run uses the saved destination; later files
				// take the fresh path.
				this.setResuming(false);
				if( ! success )
					break;
				
				// A completed or skipped file advances the resume index, so an interrupted one is
				// retried.
				if( ldoneCompletly || ! ldoit ){
					this.incLastFileDone();
					progress.increment(1);
					this.publishProgress( progress );
				}
				
			}
			// A stop request leaves success true, so a stopped run reports DONE; a cancel or an
			// aborting dialog choice reports INTERRUPTED.
			if( success && ! this.isCancelled() )
				if( this.getCountSomewhatDone() > 0 )
					r.set( new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE, this.getActivity().getResources().getString(R.string.file_msg_encryption_done)) );
				else
					r.set( new MessageDialog.DialogResult<String>(MessageDialog.ResultType.DONE, this.getActivity().getResources().getString(R.string.file_msg_encryption_not_done)) );
			else
				r.set( new MessageDialog.DialogResult<String>(MessageDialog.ResultType.INTERRUPTED, this.getActivity().getResources().getString(R.string.file_msg_encryption_interrupted)) );
		}
		catch(Exception le){
			// Any exception, including a failed cast above, becomes EXCEPTED with its localized
			// message appended.
			Log.w(KyssConstants.getLogTag(), "EncryptionTask", le);
			r.set( new MessageDialog.DialogResult<String>(MessageDialog.ResultType.EXCEPTED, this.getActivity().getResources().getString(R.string.file_msg_encryption_error)+le.getLocalizedMessage()) );
		}
		return r.get();
	}
	
	@Override
	public TaskResumingObject getTaskResumingObject()
	{
		// The activity serves as the resume store only if it implements TaskResumingObject;
		// otherwise null.
		return this.getActivity() instanceof TaskResumingObject ? (TaskResumingObject)this.getActivity() : null;
	}

}
