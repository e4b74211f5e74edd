/*
 * Builds one row of a file list as a RelativeLayout, fills it from a File, and passes taps on its
 * buttons to the enclosing ListView's listeners. All child views are created once in init and
 * positioned by id-based layout rules; setFile then only changes their text, images and
 * visibility, so a row can be reused for another file. The row depends on a FileListAdapter for
 * selection state, the current-file marker and file icons, and on its position in that adapter.
 * setAdapter must therefore be called before setPosition or setFile, since both read the adapter
 * through getFileListAdapter. Clicks update the adapter at this row's position first, then call
 * the ListView's item-selected or item-click listener.
 */
package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.jt18565.aAdv.ui.TextViewAdv;
import com.jt18565.kyss.R;
import com.jt18565.kyss.fs.FileListAdapter;

import java.io.File;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import util.jAdv.JAdv;

/**
 * Creates its children in code rather than from a layout resource, so any change to the child ids
 * must stay consistent with the rules that refer to them.
 */
public class FileItemView extends RelativeLayout {

	private TextView filePathView = null;
	private TextView fileNameView = null;
	private TextView fileSizeView = null;
	private TextView fileTimeView = null;
	/**
	 * Invisible text set to the widest sample date-time; the visible time view copies its left and
	 * right edges, so every row gets the same time-column width.
	 */
	private TextView fileTimeStandard = null;
	
	private ImageButton goToFolderButton = null;
	private ImageView fileImageView = null;
	private ImageButton viewFileButton = null;
	private ImageToggleButton fileCheckBox = null;

	private FileListAdapter adapter = null;

	private DateFormat timeFormatter = null;
	private DateFormat dateFormatter = null;
	private NumberFormat numberFormat = null;
	private String kilobytesUnit;
	private String megabytesUnit;
	private String gigabytesUnit;
	private String bytesUnit;

	/**
	 * Minimum width and height in pixels for the checkbox and the view-file button, read from a
	 * dimension resource.
	 */
	private int minImageDimension = 0;
	/**
	 * Index of this row in the adapter; -1 until setPosition is called. Selection, the
	 * current-file border and click callbacks all use it.
	 */
	private int position = -1;

	/**
	 * Shared by all rows and filled on first use, so it is computed once from the first formatters
	 * passed and reused afterwards, whatever formatters later calls pass.
	 */
	private static String datetimeStandard = null;
	// Longest sample date-time text, used to reserve a constant width for the time column
	private static String getDatetimeStandard(DateFormat dateFormatter, DateFormat timeFormatter){
		// Formats a January date and one date in each other month, because month names or digits
		// can change the text length; only a strictly longer result replaces the kept one, so ties
		// keep the earlier text.
		if(datetimeStandard == null){
			Timestamp d1 = JAdv.sqlDateTime(2013, 1, 28, 10, 19, 19);
			String r1 = dateFormatter.format(d1)+" "+timeFormatter.format(d1);
			
			for(int i=2; i<13; i++){
				Timestamp d = JAdv.sqlDateTime(2019, i, 19, 10, 19, 19);
				String r = dateFormatter.format(d)+" "+timeFormatter.format(d);
				if(r.length()>r1.length()) r1 = r;
			}
			
			datetimeStandard = r1;
		}
		
		return datetimeStandard;
	}
	
	/**
	 * Takes only the group's context; the row is not added to the group here.
	 */
	public FileItemView(ViewGroup viewGroup){
		this(viewGroup.getContext());
	}

	public FileItemView(Context context) {
		super(context);
		init();
	}

	public FileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FileItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Each rule that names an id is resolved by RelativeLayout when it measures, so a rule can
	 * name a sibling that is added later, as the go-to-folder and go-right ids are.
	 */
	private void init(){
		
		this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		timeFormatter = android.text.format.DateFormat.getTimeFormat(getContext());
		dateFormatter = android.text.format.DateFormat.getDateFormat(getContext());
		numberFormat = NumberFormat.getInstance();
		// With grouping on and at most two decimals, 1,536,000 bytes later shows as 1.54 followed
		// by the megabytes unit.
		numberFormat.setGroupingUsed(true);
		numberFormat.setMaximumFractionDigits(2);
		bytesUnit = getContext().getResources().getString(R.string.file_length_bytes);
		kilobytesUnit = getContext().getResources().getString(R.string.file_length_Kbytes);
		megabytesUnit = getContext().getResources().getString(R.string.file_length_Mbytes);
		gigabytesUnit = getContext().getResources().getString(R.string.file_length_Gbytes);
		minImageDimension = this.getResources().getDimensionPixelSize(R.dimen.image_button_min_dimension);
		
		filePathView = new TextViewAdv(getContext());
		filePathView.setId(R.id.file_item_view_file_path);
		filePathView.setTextAppearance(getContext(), R.style.AppFontStyleSmall);
		filePathView.setPadding(4, 2, 2, 2);
		// Stays GONE, taking no space, until setFile shows a parent path.
		filePathView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams filePathParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		filePathParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		filePathParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		filePathParams.addRule(RelativeLayout.LEFT_OF, R.id.file_item_view_go_to_folder);
		this.addView(filePathView, filePathParams);
		
		
		fileCheckBox = new ImageToggleButton(getContext());
		fileCheckBox.setId(R.id.file_item_view_file_check);
		fileCheckBox.setPadding(0, 4, 8, 8);
		fileCheckBox.setDrawableOff(this.getResources().getDrawable(R.drawable.checkbox));
		fileCheckBox.setDrawableOffDisabled(this.getResources().getDrawable(R.drawable.checkbox_disabled));
		fileCheckBox.setDrawableOn(this.getResources().getDrawable(R.drawable.checkbox_checked));
		fileCheckBox.setDrawableOnDisabled(this.getResources().getDrawable(R.drawable.checkbox_checked_disabled));
		// Starts Off; setFile sets the real state from the adapter's selection each time the row
		// is filled.
		fileCheckBox.setType(ImageToggleButton.ToggleType.TwoState);
		fileCheckBox.setState(ImageToggleButton.ToggleState.Off);
		fileCheckBox.setMinimumHeight(minImageDimension);
		fileCheckBox.setMinimumWidth(minImageDimension);
		RelativeLayout.LayoutParams fileCheckBoxParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		fileCheckBoxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		fileCheckBoxParams.addRule(RelativeLayout.BELOW, filePathView.getId());
		this.addView(fileCheckBox, fileCheckBoxParams);

		fileImageView = new ImageView(getContext());
		fileImageView.setId(R.id.file_item_view_file_image);
		fileImageView.setImageResource(R.drawable.folder);
		fileImageView.setPadding(8, 4, 8, 8);
		RelativeLayout.LayoutParams fileImageViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		fileImageViewParams.addRule(RelativeLayout.BELOW, filePathView.getId());
		fileImageViewParams.addRule(RelativeLayout.RIGHT_OF, fileCheckBox.getId());
		this.addView(fileImageView, fileImageViewParams);
		
		fileNameView = new TextViewAdv(getContext());
		fileNameView.setId(R.id.file_item_view_file_name);
		fileNameView.setTextAppearance(getContext(), R.style.AppFontStyle);
		fileNameView.setGravity(Gravity.CENTER_VERTICAL);
		fileNameView.setPadding(4, 4, 4, 2);
		RelativeLayout.LayoutParams fileNameParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fileNameParams.addRule(RelativeLayout.BELOW, filePathView.getId());
		fileNameParams.addRule(RelativeLayout.RIGHT_OF, fileImageView.getId());
		// Fits the name between the icon and the right-hand button column.
		fileNameParams.addRule(RelativeLayout.LEFT_OF, R.id.file_item_view_go_right);
		this.addView(fileNameView, fileNameParams);

		goToFolderButton = new ImageButton(getContext());
		goToFolderButton.setImageResource(R.drawable.go_to_folder);
		goToFolderButton.setId(R.id.file_item_view_go_to_folder);
		goToFolderButton.setPadding(2, 2, 2, 2);
		goToFolderButton.setHint(getContext().getResources().getString(R.string.file_item_gotofolfer));
		LayoutParams goToFolderParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		goToFolderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		goToFolderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.addView(goToFolderButton, goToFolderParams);

		viewFileButton = new ImageButton(getContext());
		viewFileButton.setImageResource(R.drawable.go_right);
		viewFileButton.setId(R.id.file_item_view_go_right);
		viewFileButton.setPadding(2, 2, 2, 2);
		viewFileButton.setHint(getContext().getResources().getString(R.string.file_item_edit));
		viewFileButton.setMinimumHeight(minImageDimension);
		viewFileButton.setMinimumWidth(minImageDimension);
		LayoutParams goRightParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		goRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Stacks under the go-to-folder button at the right edge.
		goRightParams.addRule(RelativeLayout.BELOW, goToFolderButton.getId());
		this.addView(viewFileButton, goRightParams);

		fileTimeStandard = new TextViewAdv(getContext());
		fileTimeStandard.setId(R.id.file_item_view_file_time_standard);
		fileTimeStandard.setTextAppearance(getContext(), R.style.AppFontStyleSmall);
		fileTimeStandard.setPadding(4, 0, 2, 0);
		// INVISIBLE rather than GONE so it still takes its measured width for the time view to
		// align to.
		fileTimeStandard.setVisibility(View.INVISIBLE);
		fileTimeStandard.setText(getDatetimeStandard(dateFormatter, timeFormatter));
		RelativeLayout.LayoutParams fileTimeStandardParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fileTimeStandardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fileTimeStandardParams.addRule(RelativeLayout.LEFT_OF, viewFileButton.getId());
		fileTimeStandardParams.addRule(RelativeLayout.BELOW, fileNameView.getId());
		this.addView(fileTimeStandard, fileTimeStandardParams);
				
		fileTimeView = new TextViewAdv(getContext());
		fileTimeView.setId(R.id.file_item_view_file_time);
		fileTimeView.setTextAppearance(getContext(), R.style.AppFontStyleSmall);
		fileTimeView.setPadding(4, 0, 2, 0);
		RelativeLayout.LayoutParams fileTimeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fileTimeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fileTimeParams.addRule(RelativeLayout.ALIGN_LEFT, fileTimeStandard.getId());
		fileTimeParams.addRule(RelativeLayout.ALIGN_RIGHT, fileTimeStandard.getId());
		fileTimeParams.addRule(RelativeLayout.BELOW, fileNameView.getId());
		this.addView(fileTimeView, fileTimeParams);

		fileSizeView = new TextViewAdv(getContext());
		fileSizeView.setId(R.id.file_item_view_file_size);
		fileSizeView.setTextAppearance(getContext(), R.style.AppFontStyleSmall);
		fileSizeView.setPadding(2, 0, 8, 0);
		RelativeLayout.LayoutParams fileSizeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fileSizeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fileSizeParams.addRule(RelativeLayout.BELOW, fileNameView.getId());
		// The size text sits just left of the fixed-width time column.
		fileSizeParams.addRule(RelativeLayout.LEFT_OF, fileTimeView.getId());
		this.addView(fileSizeView, fileSizeParams);

		// Empty filler that takes the bottom row between the icon and the size text.
		Space space = new Space(getContext());
		RelativeLayout.LayoutParams fileSpaceParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fileSpaceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fileSpaceParams.addRule(RelativeLayout.BELOW, fileNameView.getId());
		fileSpaceParams.addRule(RelativeLayout.LEFT_OF, fileSizeView.getId());
		fileSpaceParams.addRule(RelativeLayout.RIGHT_OF, fileImageView.getId());
		this.addView(space, fileSpaceParams);
		
		// Each listener reads this row's current position when clicked, so rows keep working after
		// being reused for other positions.
		fileCheckBox.setOnClickListener(new ChildOnClickListener());
		viewFileButton.setOnClickListener(new ChildOnClickListener());
		goToFolderButton.setOnClickListener(new ChildOnClickListener());
	}
	
	/**
	 * Draws a green border when the adapter reports this position as the current file, and no
	 * border otherwise; the adapter must already be set.
	 */
	public void updateCurrentFileSelection(){
		if(getFileListAdapter().isCurrent(position)){
			setBackgroundResource(R.drawable.thin_square_green_border);
		}else{
			setBackgroundResource(R.drawable.no_border);
		}
	}

	/**
	 * With no start folder the path line stays hidden, and the go-to-folder button is hidden too.
	 */
	public void setFile(File file){
		setFile(file, null, false);
	}
	
	/**
	 * Every branch sets every child's content and visibility, because a reused row would otherwise
	 * keep values from the file it showed before. The checkbox state is taken from the adapter
	 * before the null check, so isSelected is also called with null.
	 */
	public void setFile(File file, File startFolder, boolean showGoToFolderButton){
		if(this.getFileListAdapter().isSelected(file)){
			fileCheckBox.setState(ImageToggleButton.ToggleState.On);
		}else{
			fileCheckBox.setState(ImageToggleButton.ToggleState.Off);
		}
		
		if(file != null){
			// A path line appears only when a start folder is given, the file lies outside it, and
			// the entry is not "..". For example, start folder /a and file /a/b/c.txt show "/a/b".
			if(startFolder == null || JAdv.equals(file.getParentFile(), startFolder) || file.getName().equals("..")){
				filePathView.setText("");
				filePathView.setVisibility(View.GONE);
			}else{
				filePathView.setText(file.getParent());
				filePathView.setVisibility(View.VISIBLE);
			}
			
			fileNameView.setText(file.getName());
			// File.lastModified returns 0 when the time is unknown, so such entries show the epoch
			// date.
			Date d = new Date(file.lastModified());
			fileTimeView.setText(dateFormatter.format(d)+" "+timeFormatter.format(d));
			
			if(file.isFile()){
				fileSizeView.setText(formatFileLength(file));
				
				// Clears both image forms first, so a row whose icon info has neither a bitmap nor
				// an icon does not keep the previous file's picture.
				fileImageView.setImageBitmap(null);
				fileImageView.setImageDrawable(null);
				FileImageInfo fileImageInfo = adapter.getFileIcon(file);
				// A recycled bitmap cannot be drawn, so in that case the icon drawable is used
				// instead.
				if(fileImageInfo.getBitmap() != null && !fileImageInfo.getBitmap().isRecycled()){
					fileImageView.setImageBitmap(fileImageInfo.getBitmap());
				}else if(fileImageInfo.getIcon() != null){
					fileImageView.setImageDrawable(fileImageInfo.getIcon());
				}
				
				// Lower-casing with Locale.US makes the suffix checks case-insensitive and
				// independent of the device language. Text files, plain or ".txt.cyt", get the
				// view button. Its minimum size drops to 0 when the go-to-folder button also shows
				// and is restored otherwise; both branches set it because the row is reused.
				if(file.getName().toLowerCase(Locale.US).endsWith(".txt")){
					viewFileButton.setVisibility(View.VISIBLE);
					if(showGoToFolderButton){
						viewFileButton.setMinimumHeight(0);
						viewFileButton.setMinimumWidth(0);
					}else{
						viewFileButton.setMinimumHeight(minImageDimension);
						viewFileButton.setMinimumWidth(minImageDimension);
					}
				}else if(file.getName().toLowerCase(Locale.US).endsWith(".txt.cyt")){
					viewFileButton.setVisibility(View.VISIBLE);
					if(showGoToFolderButton){
						viewFileButton.setMinimumHeight(0);
						viewFileButton.setMinimumWidth(0);
					}else{
						viewFileButton.setMinimumHeight(minImageDimension);
						viewFileButton.setMinimumWidth(minImageDimension);
					}
				}else if(file.getName().toLowerCase(Locale.US).endsWith(".cyt")){
					viewFileButton.setVisibility(View.INVISIBLE);
				}else{
					viewFileButton.setVisibility(View.INVISIBLE);
				}
				fileCheckBox.setVisibility(View.VISIBLE);
				fileCheckBox.setEnabled(true);
				if(showGoToFolderButton){
					goToFolderButton.setVisibility(View.VISIBLE);
				}else{
					goToFolderButton.setVisibility(View.GONE);
				}
			}else if(file.isDirectory()){
				fileSizeView.setText("");
				// The ".." entry links to the parent folder. It clears the time already set above
				// and shows no checkbox and no go-to-folder button.
				if(file.getName().equals("..")){
					fileTimeView.setText("");
					fileImageView.setImageResource(R.drawable.to_parent_folder);
					fileCheckBox.setVisibility(View.INVISIBLE);
					goToFolderButton.setVisibility(View.GONE);
				}else{
					fileImageView.setImageResource(R.drawable.folder);
					fileCheckBox.setVisibility(View.VISIBLE);
					fileCheckBox.setEnabled(true);
					if(showGoToFolderButton){
						goToFolderButton.setVisibility(View.VISIBLE);
					}else{
						goToFolderButton.setVisibility(View.GONE);
					}
				}
				viewFileButton.setVisibility(View.INVISIBLE);
			}else{
				fileSizeView.setText("");
				fileImageView.setImageResource(R.drawable.some_file);
				viewFileButton.setVisibility(View.INVISIBLE);
				fileCheckBox.setVisibility(View.INVISIBLE);
				if(showGoToFolderButton){
					goToFolderButton.setVisibility(View.VISIBLE);
				}else{
					goToFolderButton.setVisibility(View.GONE);
				}
			}
		}else{
			// A null file leaves an empty row with every optional control hidden.
			filePathView.setText("");
			filePathView.setVisibility(View.GONE);
			fileNameView.setText("");
			fileTimeView.setText("");
			fileSizeView.setText("");
			fileImageView.setImageResource(R.drawable.some_file);
			viewFileButton.setVisibility(View.INVISIBLE);
			fileCheckBox.setVisibility(View.INVISIBLE);
			goToFolderButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses decimal units, dividing by 1000 at each step. For example, 999 bytes gives "999" plus
	 * the bytes unit, and 2,500,000 bytes falls in the third branch as 2.5 plus the megabytes
	 * unit. Sizes of 10^9 or more all use gigabytes.
	 */
	private String formatFileLength(File file){
		if(file.length() < 1L*1000){
			return numberFormat.format(file.length())+" "+bytesUnit;
		}else if(file.length() < 1L*1000*1000){
			return numberFormat.format(file.length()/(1.0*1000))+" "+kilobytesUnit;
		}else if(file.length() < 1L*1000*1000*1000){
			return numberFormat.format(file.length()/(1.0*1000*1000))+" "+megabytesUnit;
		}else{
			return numberFormat.format(file.length()/(1.0*1000*1000*1000))+" "+gigabytesUnit;
		}
	}
	
	public int getPosition() {
		return position;
	}

	/**
	 * Also refreshes the current-file border, so the adapter must be set before this is called.
	 */
	public void setPosition(int position) {
		this.position = position;
		updateCurrentFileSelection();
	}

	public FileListAdapter getFileListAdapter() {
		return adapter;
	}

	public void setAdapter(FileListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Walks up the parents of the clicked child to the nearest ListView and does nothing if there
	 * is none.
	 */
	protected class ChildOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ViewParent p = v.getParent();
			while(p != null){
				if(p instanceof ListView){
					break;
				}else{
					p = p.getParent();
				}
			}
			
			if(p != null){
				// The checkbox changes the adapter's selection only when the ListView has an
				// item-selected listener; otherwise the adapter is left unchanged. The add or
				// remove follows the toggle state as it stands when this listener runs.
				if(v.getId() == R.id.file_item_view_file_check){
					if(((ListView)p).getOnItemSelectedListener() != null){
						if(((ImageToggleButton)v).getState().equals(ImageToggleButton.ToggleState.On)){
							getFileListAdapter().addSelectedItem(getPosition());
						}else{
							getFileListAdapter().removeSelectedItem(getPosition());
						}
						((ListView)p).getOnItemSelectedListener().onItemSelected((ListView)p, v, getPosition(), -1);
						// When the last selected item has just been removed, the listener is also
						// told that nothing is selected.
						if(getFileListAdapter().countSelectedItems() == 0){
							((ListView)p).getOnItemSelectedListener().onNothingSelected((ListView)p);
						}
					}
				}else{
					// The view-file and go-to-folder buttons both mark this row as current before
					// the click listener runs. The listener receives the button itself, so it can
					// tell them apart by id.
					getFileListAdapter().setCurrentFile(getPosition());
					if(((ListView)p).getOnItemClickListener() != null){
						((ListView)p).getOnItemClickListener().onItemClick((ListView)p, v, getPosition(), -1);
					}
				}
			}
			
		}
		
		
	}
}
