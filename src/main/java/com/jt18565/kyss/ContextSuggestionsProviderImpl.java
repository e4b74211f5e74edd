/*
 * Serves word-and-context suggestions to Android search from one process-wide list held by the
 * nested singleton store. Callers replace or clear that list through updateSuggestions and
 * clearSuggestions, which hand back the previous contents. Callers can also look entries up by
 * context prefix or by row index. Each query takes a snapshot copy of the list and wraps it in a
 * read-only in-memory cursor with three columns: row id, word and context. Insert, update, delete
 * and getType do no work, so the list changes only through the public methods.
 */
package com.jt18565.kyss;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.aAdv.util.text.WordPosition;

import java.util.ArrayList;
import java.util.List;

public class ContextSuggestionsProviderImpl extends ContentProvider {

	/**
	 * Holds the current suggestion list behind the instance lock; every method is synchronized,
	 * and the list-returning ones hand out copies, so callers and cursors never share the internal
	 * list.
	 */
	public static class ContextDataStore {
		private static ContextDataStore contextDataStore;
		private List<WordPosition> contextData = new ArrayList<WordPosition>(100);

		private ContextDataStore() {

		}

		/**
		 * The class-level lock keeps two threads from each building their own store on first use.
		 */
		public static synchronized ContextDataStore getInstance() {
			if (contextDataStore == null) {
				contextDataStore = new ContextDataStore();
			}
			return contextDataStore;
		}

		/**
		 * Replaces the contents in one locked step: clearData copies out and empties the list,
		 * then newData is appended. A null newData leaves the list empty, and the replaced entries
		 * are returned either way.
		 */
		public synchronized List<WordPosition> updateData(final List<WordPosition> newData) {
			final List<WordPosition> oldData = clearData();
			if (newData != null) {
				contextData.addAll(newData);
			}
			return oldData;
		}

		public synchronized List<WordPosition> clearData() {
			// Copying before clearing is what lets the caller keep the old entries after the
			// internal list is emptied.
			final List<WordPosition> oldData = new ArrayList<WordPosition>(contextData);
			contextData.clear();
			return oldData;
		}

		public synchronized List<WordPosition> getData() {
			return new ArrayList<WordPosition>(contextData);
		}

		// Returns the first entry whose context starts with the given prefix
		public synchronized WordPosition getWordPosition(final String context) {
			for (final WordPosition pos : contextData) {
				if (pos.context.startsWith(context)) {
					return pos;
				}
			}
			return null;
		}

		/**
		 * Maps a suggestion row number straight to a list index; any out-of-range number, negative
		 * ones included, gives null rather than throwing.
		 */
		public synchronized WordPosition getWordPosition(int suggestionNumber) {
			if (0 <= suggestionNumber && suggestionNumber < contextData.size()) {
				return contextData.get(suggestionNumber);
			} else {
				return null;
			}
		}
	}

	/**
	 * Cursor over a snapshot list: column 0 answers with the current position as the row id, while
	 * columns 1 and 2 read the word and context of the row at that position.
	 */
	private static class ContextSuggestionsCursor implements Cursor {

		public ContextSuggestionsCursor(List<WordPosition> data) {
			this.data = data;
		}

		/**
		 * This order fixes the indexes that every getter switches on: 0 id, 1 word, 2 context.
		 */
		private static final String[] columns = {BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2};
		/**
		 * -1 means before the first row and data.size() means after the last; the move methods
		 * clamp to these two bounds.
		 */
		private int position = -1;
		private List<WordPosition> data;
		private List<ContentObserver> contentObservers = new ArrayList<ContentObserver>();
		private List<DataSetObserver> dataSetObservers = new ArrayList<DataSetObserver>();

		@Override
		public void close() {
			// A null data is how isClosed detects closure. The list is the query's own snapshot,
			// so clearing it leaves the store untouched.
			if (data != null) {
				data.clear();
				data = null;
			}

			// Each registered observer is told of a change once, on close.
			for (final ContentObserver co : contentObservers) {
				co.onChange(false);
			}
			for (final DataSetObserver dso : dataSetObservers) {
				dso.onChanged();
			}
		}

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
			// Off a real row the buffer is left exactly as it was.
			if (0 <= position && position < data.size()) {
				String value = null;
				if (columnIndex == 1) {
					value = data.get(position).word;
				} else if (columnIndex == 2) {
					value = data.get(position).context;
				}
				if (value != null) {
					// The array is only replaced when too short, so a longer existing array is
					// reused and sizeCopied marks how much of it is valid.
					if (buffer.data.length < value.length()) {
						buffer.data = new char[value.length()];
					}
					for (int i = 0; i < value.length(); i++) {
						buffer.data[i] = value.charAt(i);
					}
					buffer.sizeCopied = value.length();
				} else {
					buffer.sizeCopied = 0;
				}
			}
		}

		@Override
		@Deprecated
		public void deactivate() {
		}

		@Override
		public byte[] getBlob(int columnIndex) {
			if (0 <= position && position < data.size()) {
				if (columnIndex == 1) {
					// String.getBytes encodes with the platform default charset.
					return data.get(position).word.getBytes();
				} else if (columnIndex == 2) {
					return data.get(position).context.getBytes();
				}
			}
			return null;
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public int getColumnIndex(String columnName) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].equals(columnName)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
			final int columnIndex = getColumnIndex(columnName);
			if (columnIndex >= 0) {
				return columnIndex;
			}
			throw new IllegalArgumentException("no column \"" + columnName + "\"");

		}

		@Override
		public String getColumnName(int columnIndex) {
			return (-1 < columnIndex && columnIndex < columns.length) ? columns[columnIndex] : null;
		}

		@Override
		public String[] getColumnNames() {
			return columns;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public double getDouble(int columnIndex) {
			// The id column is the row's position, so ids run 0 to size-1 in list order; every
			// other column reads as 0 numerically.
			return (columnIndex == 0) ? position : 0;
		}

		@Override
		public Bundle getExtras() {
			return null;
		}

		@Override
		public void setExtras(Bundle extras) {
			// No extras are kept, so getExtras stays null.
		}

		@Override
		public float getFloat(int columnIndex) {
			return (columnIndex == 0) ? position : 0;
		}

		@Override
		public int getInt(int columnIndex) {
			return (columnIndex == 0) ? position : 0;
		}

		@Override
		public long getLong(int columnIndex) {
			return (columnIndex == 0) ? position : 0;
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Override
		public short getShort(int columnIndex) {
			return (columnIndex == 0) ? (short) position : 0;
		}

		@Override
		public String getString(int columnIndex) {
			if (0 <= position && position < data.size()) {
				if (columnIndex == 1) {
					return data.get(position).word;
				} else if (columnIndex == 2) {
					return data.get(position).context;
				}
			}
			return null;
		}

		@Override
		public int getType(int columnIndex) {
			// Types line up with the columns array; any index beyond 2 reports the null type.
			return columnIndex == 0 ? FIELD_TYPE_INTEGER : columnIndex == 1 ? FIELD_TYPE_STRING
					: columnIndex == 2 ? FIELD_TYPE_STRING : FIELD_TYPE_NULL;
		}

		@Override
		public boolean getWantsAllOnMoveCalls() {
			return false;
		}

		@Override
		public boolean isAfterLast() {
			return position >= data.size();
		}

		@Override
		public boolean isBeforeFirst() {
			return position < 0;
		}

		@Override
		public boolean isClosed() {
			return data == null;
		}

		@Override
		public boolean isFirst() {
			return position == 0;
		}

		@Override
		public boolean isLast() {
			// The position >= 0 test keeps an empty list, where size - 1 is -1, from reporting
			// before-first as last.
			return position >= 0 && position == data.size() - 1;
		}

		@Override
		public boolean isNull(int columnIndex) {
			// The id column is never null; text columns are null off a real row or when the field
			// itself is null.
			return columnIndex != 0 && getString(columnIndex) == null;
		}

		@Override
		public boolean move(int offset) {
			boolean ret = false;
			// Out-of-range moves clamp to the nearest bound and fail. For example, with 3 rows at
			// position 1, move(5) gives 6 >= 3, so position becomes 3 (after last).
			if (position + offset < 0) {
				position = -1;
			} else if (position + offset >= data.size()) {
				position = data.size();
			} else {
				position += offset;
				ret = true;
			}
			return ret;
		}

		@Override
		public boolean moveToFirst() {
			boolean ret = true;
			// On an empty list the position is left unchanged.
			if (data.size() == 0) {
				ret = false;
			} else {
				position = 0;
			}
			return ret;
		}

		@Override
		public boolean moveToLast() {
			boolean ret = true;
			if (data.size() == 0) {
				ret = false;
			} else {
				position = data.size() - 1;
			}
			return ret;
		}

		@Override
		public boolean moveToNext() {
			boolean ret = true;
			// Fails when the step would pass the last row, leaving the position after the last
			// row.
			if (position >= data.size() - 1) {
				// For example, with 3 rows at position 2, the test 2 >= 2 holds, so position
				// becomes 3 and the call returns false. On an empty list it goes from -1 to 0,
				// which is also after last.
				position = data.size();
				ret = false;
			} else {
				position++;
			}
			return ret;
		}

		@Override
		public boolean moveToPosition(int newPosition) {
			boolean ret;
			// Accepts the before-first (-1) and after-last (size) positions as well as real rows,
			// but only a real row counts as success.
			if (-1 <= newPosition && newPosition <= data.size()) {
				position = newPosition;
				ret = newPosition >= 0 && newPosition < data.size();
			} else {
				ret = false;
			}
			return ret;
		}

		@Override
		public boolean moveToPrevious() {
			boolean ret = true;
			// From the first row or before it, the position settles at -1 and the call fails.
			if (position <= 0) {
				position = -1;
				ret = false;
			} else {
				position--;
			}
			return ret;
		}

		@Override
		public void registerContentObserver(ContentObserver observer) {
			// Duplicates are skipped so close notifies each observer only once.
			if (!contentObservers.contains(observer)) {
				contentObservers.add(observer);
			}
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			if (!dataSetObservers.contains(observer)) {
				dataSetObservers.add(observer);
			}
		}

		@Override
		@Deprecated
		public boolean requery() {
			// The snapshot never refreshes, so newer data needs a fresh query.
			Log.d(KyssConstants.getLogTag(), "!!! requery !!!");
			return false;
		}

		@Override
		public Bundle respond(Bundle extras) {
			return null;
		}

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) {
		}

		@Override
		public void unregisterContentObserver(ContentObserver observer) {
			contentObservers.remove(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservers.remove(observer);
		}

		@Override
		public Uri getNotificationUri() {
			return null;
		}
	}

	/**
	 * Returns the replaced suggestions; cursors already handed out keep their own snapshot and do
	 * not see the change.
	 */
	public List<WordPosition> updateSuggestions(final List<WordPosition> wordPositions) {
		return ContextDataStore.getInstance().updateData(wordPositions);
	}

	public List<WordPosition> clearSuggestions() {
		return ContextDataStore.getInstance().clearData();
	}

	public WordPosition getWordPosition(final String context) {
		return ContextDataStore.getInstance().getWordPosition(context);
	}

	public WordPosition getWordPosition(final int suggestionNumber) {
		return ContextDataStore.getInstance().getWordPosition(suggestionNumber);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true; // Doing nothing
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		// Uri, projection, selection and sort order are ignored: every query returns all current
		// suggestions in stored order.
		return new ContextSuggestionsCursor(ContextDataStore.getInstance().getData());
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
			final String[] selectionArgs) {
		return 0; // Doing nothing
	}

}
