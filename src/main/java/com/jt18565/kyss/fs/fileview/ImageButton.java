package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

/**
 * This is a special class that helps to display a hint and a image on a button.
 * 
 *
 */
public class ImageButton extends AbstractImageButton {

	
	/**
	 * Used if the view is displayed within a xml using additional attributes (i.e. hint and image source)
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	/**
	 * Used if the view is displayed within a xml using additional attributes (i.e. hint and image source)
	 * @param context
	 * @param attrs
	 */
	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	/**
	 * This constructor skips initView, so no hint or image is read from attributes.
	 */
	public ImageButton(Context context) {
		super(context);
	}

	@Override
	protected void initView(Context context, AttributeSet attrs, int defStyle) {

		// The hint and the image are each read in their own try, so a failing hint still lets the
		// image load.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButton);
       
		try {
			try {
				// hint attribute
				setHint(a.getString(R.styleable.ImageButton_hint));
			}
			catch (Exception le) {
				Log.w(KyssConstants.getLogTag(), "Error while retreiving attributes", le);
			}

			try {
				// image source attribute
				Drawable ld = a.getDrawable(R.styleable.ImageButton_drawable);
				if (ld != null) {
					setImageDrawable(ld);
				}
			}
			catch (Exception le) {
				Log.w(KyssConstants.getLogTag(), "Error while retreiving attributes", le);
			}
		} finally {
			// Recycled in finally so the TypedArray is released even when reading fails.
			a.recycle();
		}
	}
}
