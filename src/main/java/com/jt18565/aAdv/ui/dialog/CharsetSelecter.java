/*
 * Shows a single-choice dialog listing every charset that Charset.availableCharsets reports and
 * passes the one confirmed with OK to a CharsetChosenListener. The caller configures the current
 * charset, the title and button resource ids, and the listener through chained setters, then calls
 * selectCharset. A lazily built CharsetInfo holds the sorted name list and the selected index. The
 * list, OK and single-choice callbacks all share that one object: taps only change the index, and
 * OK reads it.
 */
package com.jt18565.aAdv.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;

import java.nio.charset.Charset;
import java.util.SortedMap;

public class CharsetSelecter {
	private Charset charset = null;
	private int titleId = 0;
	private int okId = 0;
	private int cancelId = 0;
	private CharsetChosenListener charsetChosenListener = null;
	/**
	 * Created once per selector and reused by every dialog shown from it, so a selection made
	 * earlier carries into the next showing.
	 */
	private CharsetInfo charsetInfo = null;

	public CharsetSelecter() {
		super();
	}

	/**
	 * Lazily builds the charset snapshot on first use; later calls return the same instance.
	 */
	protected CharsetInfo getCharsetInfo() {
		if (charsetInfo == null) {
			charsetInfo = new CharsetInfo();
		}
		return charsetInfo;
	}

	/**
	 * Looks for the charset's canonical name in the sorted names and stores its index. If no name
	 * matches, the previous selection is left unchanged.
	 */
	protected CharsetInfo getCharsetInfo(Charset lcharsetToselect) {
		charsetInfo = getCharsetInfo();
		for (int i = 0; i < charsetInfo.getChsNames().length; i++) {
			if (charsetInfo.getChsNames()[i].equals(lcharsetToselect.name())) {
				charsetInfo.setSelectedItem(i);
				break;
			}

		}
		return charsetInfo;
	}

	public CharsetSelecter setCurrentCharset(Charset lcurrentCharset) {
		this.charset = lcurrentCharset;
		return this;
	}

	public CharsetSelecter setAppearence(int titleResourceId, int oKNameId,
			int cancelNameId) {
		this.titleId = titleResourceId;
		this.okId = oKNameId;
		this.cancelId = cancelNameId;
		return this;
	}

	public CharsetSelecter setCharsetChosenListener(CharsetChosenListener listener) {
		this.charsetChosenListener = listener;
		return this;
	}

	public void selectCharset(Context context) {
		// Without a current charset, the list shows the first entry checked. The stored selection
		// is set to match what is shown, and afterwards changes only when an item is tapped.
		int lselected = 0;
		if (charset != null)
			lselected = getCharsetInfo(charset).getSelectedItem();
		getCharsetInfo().setSelectedItem(lselected);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// On OK the index stored at this moment is turned back into a Charset. The listener is
		// called only if that index is in range and a listener has been set.
		builder.setPositiveButton(this.okId,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Charset lnewChs = getCharsetInfo()
								.getSelectedCharset();
						if (lnewChs != null
								&& getCharsetChosenListener() != null)
							getCharsetChosenListener().onCharsetChosen(lnewChs);
					}
				});
		// Cancel only dismisses the dialog; the listener is never called.
		builder.setNegativeButton(this.cancelId,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		// Row i of the list is chsNames[i], which is why the stored index maps straight back to a
		// charset. A tap only records the index, and nothing is delivered until OK.
		builder.setTitle(this.titleId).setSingleChoiceItems(
				getCharsetInfo().getChsNames(), lselected,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getCharsetInfo().setSelectedItem(which);
					}
				});
		AlertDialog ld = builder.create();
		// Logs a warning instead of showing anything if the builder returns no dialog.
		if (ld != null)
			ld.show();
		else
			Log.w(AAdvConstants.getLogTag(), "Dialog is null...");
	}

	/**
	 * Snapshot of the available charsets, with the names kept in the sorted map's key order, and
	 * the index of the current selection.
	 */
	protected class CharsetInfo {
		private SortedMap<String, Charset> chsSet = null;
		private String[] chsNames = null;
		/**
		 * -1 means nothing is selected.
		 */
		private int selectedItem = -1;

		public CharsetInfo() {
			chsSet = Charset.availableCharsets();
			chsNames = new String[chsSet.size()];
			chsNames = chsSet.keySet().toArray(chsNames);
		}

		/**
		 * Any index outside the name array, including -1, gives null.
		 */
		public Charset getSelectedCharset() {
			if (selectedItem >= 0 && selectedItem < chsNames.length)
				return chsSet.get(chsNames[selectedItem]);
			return null;
		}

		public SortedMap<String, Charset> getChsSet() {
			return chsSet;
		}

		public String[] getChsNames() {
			return chsNames;
		}

		public int getSelectedItem() {
			return selectedItem;
		}

		public void setSelectedItem(int selectedItem) {
			this.selectedItem = selectedItem;
		}
	}

	/**
	 * Receives the charset confirmed with OK.
	 */
	public interface CharsetChosenListener {
		public void onCharsetChosen(Charset charset);
	}

	protected CharsetChosenListener getCharsetChosenListener() {
		return charsetChosenListener;
	}
}
