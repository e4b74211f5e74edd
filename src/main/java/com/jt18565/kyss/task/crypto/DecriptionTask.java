/*
 * Decrypts a list of files one by one into the destination directory with the activity's
 * encrypter, reporting the file count and the per-file percent as double progress. A destination
 * name drops a trailing ".cyt" or gets ".dyt" appended, and an existing name leads to the rename,
 * skip or overwrite dialog. Progress callbacks store the byte position and last MAC per source
 * file, so a task shut down mid-file resumes from that position with its saved destination name. A
 * MAC failure is reported through a dialog that can stop the batch or set the ignore flag. The
 * result is INTERRUPTED, DONE with a message that depends on whether any file was processed, or
 * EXCEPTED with the exception text.
 */
package com.jt18565.kyss.task.crypto;

import android.app.Activity;

import com.jt18565.aAdv.async.MessageDialog.ButtonProp;
import com.jt18565.aAdv.async.MessageDialog.ButtonType;
import com.jt18565.aAdv.async.MessageDialog.DialogResult;
import com.jt18565.aAdv.async.MessageDialog.DoubleProgress;
import com.jt18565.aAdv.async.MessageDialog.InvalidControlSetException;
import com.jt18565.aAdv.async.MessageDialog.ResultType;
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

import util.cipher.Encrypter;
import util.cipher.EncryptionListener;
import util.cipher.GostEncrypterImpl;
import util.cipher.MessageAuthenticationException;
import util.io.IOProgressListener.ActionToTake;
import util.jAdv.JAdv;
import util.jAdv.StrAdv;

public class DecriptionTask extends AbstractCryptoTask {

	public DecriptionTask(Activity activity) {
		super(activity);
	}

	public DecriptionTask(Activity activity, File dstDir, String keyPhrase, Charset keyPhraseCharset) {
		super(activity, dstDir);
		setKeyPhrase(keyPhrase);
		setKeyPhraseCharset(keyPhraseCharset);
	}

	@Override
	protected String getProgressDialogTitle() {
		return getActivity().getResources().getString(R.string.dialog_decryption_title);
	}

	@Override
	protected DialogResult<String> doWorkInBackground(List<File>... params) {
		List<File> srcFiles = params[0];
		try {
			// Only a fresh run resets the processed-file count; a resumed run keeps it.
			if(!isResuming()) setCountSomewhatDone(0);
			DoubleProgress progress = new DoubleProgress();
			progress.setMaxValue(srcFiles.size());
			progress.setMaxSubValue(100);
			// The outer bar starts at the index of the first unfinished file, so a resumed run
			// shows the earlier files as done.
			progress.setProgress(getLastFileDone());
			Encrypter encrypter = ((AbstractKyssActivity)getActivity()).getEncrypter(getKeyPhrase(), getKeyPhraseCharset());
			boolean stop = false;
			for(int i = getLastFileDone(); i < srcFiles.size(); i++) {
				// A stopped task leaves the loop before touching the next file.
				if(isStopped()) { stop = false; break; }
				File srcFile = srcFiles.get(i);
				boolean doIt = true;
				File dstFile;
				// On resume with a saved destination path, that path and the stored file progress
				// are reused without checking whether the file exists.
				if(isResuming() && isLastDstFileNameSet()) {
					dstFile = new File(getLastDstFileName());
					progress.setSubProgress(srcFile.getName(), getLastFileProgress());
					publishProgress(progress);
					Log.i(KyssConstants.getLogTag(), "DecryptionTask resuming: " + getLastFileAttributes(srcFile) + " " + srcFile.getName());
				} else {
					// A fresh file clears the stored positions, progress and destination name, so
					// its decryption starts from the beginning.
					resetLastFilePositions();
					setLastFileProgress(0f);
					setLastDstFileName(null);
					progress.setSubProgress(srcFile.getName(), getLastFileProgress());
					publishProgress(progress);

					String dstFileName = srcFile.getName();
					String kytEnding = ".cyt";
					// Names ending in ".cyt" are cut at the index of the last ".cyt"; any other
					// name, e.g. "notes.txt", becomes "notes.txt.dyt".
					if(dstFileName.endsWith(kytEnding)) {
						dstFileName = StrAdv.left(dstFileName, dstFileName.lastIndexOf(kytEnding));
					} else {
						dstFileName += "." + "dyt";
					}
					dstFile = new File(getDstDir(), dstFileName);
					// ask to rename the file
					while(dstFile.exists() && !isOverwriteAll()) {
						if(isSkipAll()) { doIt = false; break; }
						DialogResult<String> answer = showFileExistsDialog(getActivity().getResources().getString(R.string.input_file_name_message_decrypted_exists) + ". " + lineSeparator +
								getActivity().getResources().getString(R.string.input_file_name_message_another) + ": ", dstFile.getName());
						// Positive retries with the typed name, neutral overwrites, negative skips
						// this file, POSITIVE_FOR_ALL or dismissal stops the batch, and the
						// for-all skip or overwrite buttons set their flag; any other result
						// skips.
						if(answer.getResultType().equals(ResultType.BUTTON_POSITIVE)) {
							dstFile = new File(getDstDir(), answer.getResult());
						} else
							if(answer.getResultType().equals(ResultType.BUTTON_NEGATIVE)) { doIt = false; break; }
							else
								if(answer.getResultType().equals(ResultType.BUTTON_NEUTRAL)) { break; }
								else
									if(answer.getResultType().equals(ResultType.BUTTON_POSITIVE_FOR_ALL) || answer.isDissmissed()) { stop = true; doIt = false; break; }
									else
										if(answer.getResultType().equals(ResultType.BUTTON_NEGATIVE_FOR_ALL)) { setSkipAll(true); doIt = false; break;}
										else
											if(answer.getResultType().equals(ResultType.BUTTON_NEUTRAL_FOR_ALL)) { setOverwriteAll(true); break; }
											else { doIt = false; break;}
					}
				}
				boolean completelyDecrypted = false;
				if(doIt) {
					// On an emulator, a GOST encrypter is set to log progress, read in steps of
					// 512 and report feedback every 2048.
					if(encrypter instanceof GostEncrypterImpl && AndroidSystem.isAVD()) {
						((GostEncrypterImpl)encrypter).setDoLoggingProgress(true);
						((GostEncrypterImpl)encrypter).setFileReadStep(512);
						((GostEncrypterImpl)encrypter).setFeedBackStep(2048);
					}

					// Saved before decrypting so that a resume after shutdown writes to the same
					// destination.
					setLastDstFileName(dstFile.getAbsolutePath());
					
					final String srcFileName = srcFile.getCanonicalPath();
					try {
						// The stored position and MAC for this canonical path become decryptFile's
						// start position and starting MAC; after a reset these are the cleared
						// values.
						FileProgressAttributes fpa = getLastFileAttributes(srcFileName);
						completelyDecrypted = encrypter.decryptFile(srcFile.getPath(), dstFile.getPath(), new EncryptionListener() {
							public ActionToTake onProgressMade(long chunkSize, long lengthDone, Long lastMAC, Long totalLength, Double percentDone) {
								// Each callback records bytes done and the last MAC (0 when null);
								// cancel returns STOP, shutdown returns STOP_TO_RESUME_LATER,
								// anything else continues.
								setLastFilePosition(srcFileName, lengthDone, lastMAC == null ? 0 : lastMAC);
								setLastFileProgress((float)(double)percentDone);
								progress.setSubProgress((double)percentDone);
								publishProgress(progress);
								Log.i(KyssConstants.getLogTag(), "DecryptionTask onProgressMade: lenDone = " + lengthDone + ", MAC = " + JAdv.toHexString(lastMAC) + " " + srcFileName);
								return isCancelled() ? ActionToTake.STOP : isShutDown() ? ActionToTake.STOP_TO_RESUME_LATER : ActionToTake.CONTINUE;
							}

							public void onFinished() {}
						}, fpa.getFilePosition(), fpa.getFileAC());
					} catch (MessageAuthenticationException e) {
						// A MAC failure counts as complete so the loop moves on; the dialog is
						// offered continuing only when files remain after this one.
						completelyDecrypted = true;
						if(!isIgnoreMAC()) {
							ResultType answer = showFileMACErrorDialog(getActivity().getResources().getString(R.string.dialog_mac_message, srcFile.getName()), 
									i < srcFiles.size() - 1);
							if(answer.equals(ResultType.BUTTON_NEGATIVE_FOR_ALL))
								stop = true;
							else
								if(answer.equals(ResultType.BUTTON_POSITIVE_FOR_ALL))
									setIgnoreMAC(true);
						}
					}
					if(completelyDecrypted) {
						Log.i(KyssConstants.getLogTag(), "DecriptionTask " + srcFile.getName() + " -> " + dstFile.getName() + " - done");
						// Sets full sub-progress also on the MAC-failure path.
						progress.setSubProgress(100);
					} else {
						Log.i(KyssConstants.getLogTag(), "DecriptionTask " + srcFile.getName() + " -> " + dstFile.getName() + " - interrupted");
					}
					// Counts each file that was attempted, whether it finished, was interrupted or
					// failed its MAC.
					incCountSomewhatDone();
				}
				// Resume state applies only to the first file handled in this run.
				setResuming(false);
				if(stop) break;
				// Advances on a complete or skipped file; an interrupted one is retried from its
				// stored position.
				if(completelyDecrypted || !doIt) {
					incLastFileDone();
					progress.increment(1);
					publishProgress(progress);
				}
			}
			if(stop || isCancelled()) {
				// The stop flag or a cancellation gives INTERRUPTED, even if some files were done.
				return new DialogResult<>(ResultType.INTERRUPTED, getActivity().getResources().getString(R.string.file_msg_decryption_interrupted));
			}

			// Both branches report DONE; the message differs when no file was attempted, e.g.
			// every file was skipped.
			return getCountSomewhatDone() > 0 
					? new DialogResult<>(ResultType.DONE, getActivity().getResources().getString(R.string.file_msg_decryption_done))
							: new DialogResult<>(ResultType.DONE, getActivity().getResources().getString(R.string.file_msg_decryption_not_done));
		} catch (Exception e) {
			Log.w(KyssConstants.getLogTag(), "DecryptionTask", e);
			return new DialogResult<>(ResultType.EXCEPTED, getActivity().getResources().getString(R.string.file_msg_decryption_error) + e.getLocalizedMessage());
		}
	}

	@Override
	public TaskResumingObject getTaskResumingObject() {
		// Returns the activity when it implements TaskResumingObject, otherwise null.
		return getActivity() instanceof TaskResumingObject ? (TaskResumingObject)getActivity() : null;
	}
	
	/**
	 * Converts the dialog answer into codes the caller checks: the yes button (NEGATIVE_FOR_ALL)
	 * becomes BUTTON_POSITIVE, the ignore button becomes POSITIVE_FOR_ALL, which sets the ignore
	 * flag, and no or any other answer becomes NEGATIVE_FOR_ALL, which stops the batch. With no
	 * file left, only OK is shown and BUTTON_POSITIVE is returned.
	 */
	protected ResultType showFileMACErrorDialog(String mainText, boolean canContinue) throws InvalidControlSetException {
		ResultType answer;
		if(canContinue) {
			answer = showMessageFragment(getActivity(), mainText +  " " + getActivity().getResources().getString(R.string.dialog_mac_ask), 
					new ButtonProp(ButtonType.NEGATIVE_FOR_ALL, getActivity().getResources().getString(R.string.dialog_button_yes)),
					new ButtonProp(ButtonType.POSITIVE_FOR_ALL, getActivity().getResources().getString(R.string.dialog_button_no)),
			new ButtonProp(ButtonType.NEUTRAL_FOR_ALL, getActivity().getResources().getString(R.string.dialog_button_ignore_mack))).getResultType();
			answer = 
					answer.equals(ResultType.BUTTON_NEGATIVE_FOR_ALL) ? ResultType.BUTTON_POSITIVE :
						answer.equals(ResultType.BUTTON_NEUTRAL_FOR_ALL) ? ResultType.BUTTON_POSITIVE_FOR_ALL :
							ResultType.BUTTON_NEGATIVE_FOR_ALL;

		} else {
			showMessageFragment(getActivity(), mainText,
					new ButtonProp(ButtonType.POSITIVE_FOR_ALL, getActivity().getResources().getString(R.string.dialog_button_ok)));
			answer = ResultType.BUTTON_POSITIVE;
		}
		return answer;
	}

}
