package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.R;

import util.jAdv.JAdv;

/**
 * Customized ImageButton sublass, which acts as two/three state toggle button with custom image.
 * Supports 2 and 3 state toggle styles with custom images.
 * Supports edit/read only mode.
 * 3 states: Undefined, On, Off
 *
 * Next code will make View clickable and there is no need to add OnClickListener to the View
 *
 * <p>
 * <view class="com.jt18565.kyss.fs.fileview.ImageToggleButton" android:id="@+id/test_itb"
 *           android:layout_width="wrap_content" android:layout_height="wrap_content"
 *           android:layout_gravity="center_vertical"
 *           android:src="@drawable/file_view_icon"
 *           android:drawableOn="@drawable/favorite_icon"
 *           android:drawableOff="@drawable/not_favorite_icon"
 *           android:drawableUndef="@drawable/file_view_icon"></view>
 *</p>
 *
 */
public class ImageToggleButton extends AbstractImageButton {

    /**
     * States of ToggleButton
     */
    public static enum ToggleState {

        /** Undefined, not yet set */
        Undefined,
        /** On state  */
        On,
        /** Off state. */
        Off
    };

    /**
     * Type of ToggleButton
     */
    public static enum ToggleType {

        /** Toggle between on and off */
        TwoState,
        /** Toggle between undefined, on and off  */
        ThreeState
    };


    /**
     * Advances the state by one ordinal on each click while editable. With Undefined=0, On=1 and
     * Off=2, ThreeState cycles Undefined→On→Off→Undefined. TwoState wraps to On, so it alternates
     * On↔Off, and Undefined leaves it for On after one click.
     */
    protected class InnerOnCliclListener implements OnClickListener {

        public void onClick(View v) {
            if (isEditable()) {
                int ls = getState().ordinal();
                ls++;
                // Past the last ordinal (Off=2, so ls=3), the value wraps to a start that depends
                // on the type.
                if (ls >= ToggleState.values().length) {
                    if (getType().equals(ToggleType.TwoState)) {
                        ls = 1;
                    }
                    else {
                        ls = 0;
                    }
                }
                // The state and image change before the external listener runs, so that listener
                // already sees the new state.
                setState(ToggleState.values()[ls]);
                if (getExternalIBOnClickListener() != null) {
                    // An exception from the external listener is logged and dropped, so the state
                    // change above stays in place and the click never throws.
                    try {
                        getExternalIBOnClickListener().onClick(v);
                    }
                    catch (Exception le) {
                        // The exception is only logged here and is not rethrown.
                        Log.w(KyssConstants.getLogTag(), "Error while executing OnClickListener", le);
                    }
                }
            }
        }

    }

    /**
     * Graphics used for undefined state
     */
    private Drawable drawableUndef;

    /**
     * Graphics used for On state
     */
    private Drawable drawableOn;

    /**
     * Graphics used for Off state
     */
    private Drawable drawableOff;

    /**
     * Graphics used for Undefined disabled state
     */
    private Drawable drawableUndefDisabled;

    /**
     * Graphics used for Off disabled state
     */
    private Drawable drawableOffDisabled;

    /**
     * Graphics used for On disabled state
     */
    private Drawable drawableOnDisabled;

    /**
     * Current state
     */
    private ToggleState state;

    /**
     * Current Type of toggle
     */
    private ToggleType type;

    /**
     * On/off edit ability
     */
    private boolean editable;

    /**
     * OnClickListener for external event handler
     */
    private OnClickListener externalOnClickListener;

    /**
     * OnClickListener to be registered at the base class
     */
    private InnerOnCliclListener innerOnClickListener = new InnerOnCliclListener();

    /**
     * Default constructor. Sets editable to true, sets state to Undefined, sets innerOnClickListener
     * @param context Context
     */
    public ImageToggleButton(Context context) {
        super(context);
        //sets defaults
        editable = true;
        // Only this constructor sets these defaults directly, and its default type is ThreeState.
        // The other constructors leave state, type and editable to initView, where the defaults
        // differ.
        state = ToggleState.Undefined;
        type = ToggleType.ThreeState;
        // This must call super. The override of setOnClickListener in this class only stores an
        // external listener, so calling it here would never register the inner listener that
        // toggles the state.
        super.setOnClickListener(innerOnClickListener);
    }

    /**
     * Constructor with an explicit default style.
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle Style to use for this view
     */
    public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls super for the same reason as the one-argument constructor: the inner listener must
        // reach the View itself.
        super.setOnClickListener(innerOnClickListener);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     * <p>
     * <view class="com.jt18565.kyss.fs.fileview.ImageToggleButton" android:id="@+id/test_itb"
     *           android:layout_width="wrap_content" android:layout_height="wrap_content"
     *           android:layout_gravity="center_vertical"
     *           android:src="@drawable/file_view_icon"
     *           android:drawableOn="@drawable/favorite_icon"
     *           android:drawableOff="@drawable/not_favorite_icon"
     *           android:drawableUndef="@drawable/file_view_icon"></view>
     *</p>
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public ImageToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super so the toggling listener is registered with the View rather than stored as
        // the external listener.
        super.setOnClickListener(innerOnClickListener);
    }

    /**
     * On/off edit ability check. Used only if read-only style used.
     * @return true if editable
     */
    public boolean isEditable() {
        // When false, clicks neither change the state nor reach the external listener.
        return editable;
    }

    /**
     * Set on/off edit ability. Used only if read-only style used.
     * @param editable the editable to set
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Reads the ImageToggleButton attributes of the view.
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle Style to use for this view
     */
    @Override
    protected       void                        initView(Context context, AttributeSet attrs, int defStyle) {
        //custom attributes here (from application package ns)
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageToggleButton);
        try {
            // A missing attribute gives TwoState here, unlike the ThreeState default of the
            // one-argument constructor. An out-of-range value throws at the array lookup, is
            // caught below, and stops all later attributes from being read.
            int liv = typedArray.getInt(R.styleable.ImageToggleButton_toggleType, ToggleType.TwoState.ordinal());
            type = ToggleType.values()[liv];
            // A missing drawable leaves the field as it was, which is null on first inflation.
            Drawable ldr = typedArray.getDrawable(R.styleable.ImageToggleButton_drawableOn);
            if (ldr != null) {
                drawableOn = ldr;
            }
            ldr = typedArray.getDrawable(R.styleable.ImageToggleButton_drawableOnDisabled);
            if (ldr != null) {
                drawableOnDisabled = ldr;
            }
            ldr = typedArray.getDrawable(R.styleable.ImageToggleButton_drawableOff);
            if (ldr != null) {
                drawableOff = ldr;
            }
            ldr = typedArray.getDrawable(R.styleable.ImageToggleButton_drawableOffDisabled);
            if (ldr != null) {
                drawableOffDisabled = ldr;
            }
            ldr = typedArray.getDrawable(R.styleable.ImageToggleButton_drawableUndefined);
            if (ldr != null) {
                drawableUndef = ldr;
            }
            ldr = typedArray.getDrawable(R.styleable.ImageToggleButton_drawableUndefinedDisabled);
            if (ldr != null) {
                drawableUndefDisabled = ldr;
            }
            // A missing attribute gives Off as the initial state.
            liv = typedArray.getInt(R.styleable.ImageToggleButton_defaultState, ToggleState.Off.ordinal());
            state = ToggleState.values()[liv];
            boolean lbv = typedArray.getBoolean(R.styleable.ImageToggleButton_editable, true);
            editable = lbv;
            //read hint attribute
            setHint(typedArray.getString(R.styleable.ImageToggleButton_hint));
            // The image is chosen only after the state and all drawables have been read.
            updateImage();
        }
        catch (Exception le) {
            Log.w(KyssConstants.getLogTag(), "Error while retreiving attributes", le);
        } finally {
            // Recycled in finally so the TypedArray is returned even when reading fails.
            typedArray.recycle();
        }
    }

    /**
     * Drawable for On state
     * @return the drawableOn
     */
    public Drawable getDrawableOn() {
        return drawableOn;
    }

    /**
     * Set drawable for On state
     * @param drawableOn the drawableOn to set
     */
    public void setDrawableOn(Drawable drawableOn) {
        this.drawableOn = drawableOn;
        updateImage();
    }

    /**
     * Drawable for Off state
     * @return the drawableOff
     */
    public Drawable getDrawableOff() {
        return drawableOff;
    }

    /**
     * Set drawable for Off state
     * @param drawableOff the drawableOff to set
     */
    public void setDrawableOff(Drawable drawableOff) {
        this.drawableOff = drawableOff;
        updateImage();
    }

    /**
     * Drawable for Undefined state
     * @return the drawableUndef
     */
    public Drawable getDrawableUndef() {
        return drawableUndef;
    }

    /**
     * Set drawable for Undefined state
     * @param drawableUndef the drawableUndef to set
     */
    public void setDrawableUndef(Drawable drawableUndef) {
        this.drawableUndef = drawableUndef;
        updateImage();
    }

    /**
     * Returns state of  toggle button
     * @return the state
     */
    public ToggleState getState() {
        return state;
    }

    /**
     * Sets state of toggle button and updates the image.
     * @param state the state to set of toggle button
     */
    public void setState(ToggleState state) {
        this.state = state;
        updateImage();
    }

    /**
     * Sets state to On or Off if toggle button is two state type.
     * @param state
     */
    public void setChecked(boolean state) {
        // Ignored for ThreeState buttons, whose state stays unchanged.
        if (getType().equals(ToggleType.TwoState)) {
            if (state) {
                this.state = ToggleState.On;
            }
            else {
                this.state = ToggleState.Off;
            }
            updateImage();
        }
    }

    /**
     * Used only for TwoState type.
     * @return true if state is set to the On
     */
    public boolean isChecked() {
        // True only for On, so Undefined and Off both read as unchecked.
        return JAdv.equals(state, ToggleState.On);
    }

    /**
     * Updates image
     */
    protected void updateImage() {
        // Picks the drawable from both the state and the enabled flag. A null drawable field
        // clears the image.
        switch (state) {
        case Undefined:
            if (isEnabled()) {
                setImageDrawable(getDrawableUndef());
            }
            else {
                setImageDrawable(getDrawableUndefDisabled());
            }
            break;
        case On:
            if (isEnabled()) {
                setImageDrawable(getDrawableOn());
            }
            else {
                setImageDrawable(getDrawableOnDisabled());
            }
            break;
        case Off:
            if (isEnabled()) {
                setImageDrawable(getDrawableOff());
            }
            else {
                setImageDrawable(getDrawableOffDisabled());
            }
            break;
        }
    }

    /**
     * Type of toggle functionality
     * @return the type
     */
    public ToggleType getType() {
        return type;
    }

    /**
     * Set type of toggle functionality
     * @param type the type to set
     */
    public void setType(ToggleType type) {
        // The current state and image stay unchanged. A ThreeState button left at Undefined
        // becomes On on its next click after switching to TwoState.
        this.type = type;
    }

    /**
     * Register a callback to be invoked when View is clicked and editable is true.
     * @param listener the View(ImageButton) OnClickListener to be set.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Never registered with the View itself. The inner listener calls it after toggling, and
        // only while editable. Passing null removes it.
        Log.d(KyssConstants.getLogTag(), "setOnClickListener: " + (listener != null ? listener.getClass().getName() : "null"));
        externalOnClickListener = listener;
    }

    /**
     * Inner OnClickListener. Executed before(!) external OnClickListener
     * @return External OnClickListener for ImageToggleButton
     */
    protected final OnClickListener getExternalIBOnClickListener() {
        return externalOnClickListener;
    }

    /**
     * @return the drawableUndefDisabled
     */
    public Drawable getDrawableUndefDisabled() {
        return drawableUndefDisabled;
    }

    /**
     * @param drawableUndefDisabled the drawableUndefDisabled to set
     */
    public void setDrawableUndefDisabled(Drawable drawableUndefDisabled) {
        // Unlike the enabled-state setters, this does not refresh the image. The new drawable
        // appears on the next setState, setChecked or setEnabled.
        this.drawableUndefDisabled = drawableUndefDisabled;
    }

    /**
     * @return the drawableOffDisabled
     */
    public Drawable getDrawableOffDisabled() {
        return drawableOffDisabled;
    }

    /**
     * @param drawableOffDisabled the drawableOffDisabled to set
     */
    public void setDrawableOffDisabled(Drawable drawableOffDisabled) {
        this.drawableOffDisabled = drawableOffDisabled;
    }

    /**
     * @return the drawableOnDisabled
     */
    public Drawable getDrawableOnDisabled() {
        return drawableOnDisabled;
    }

    /**
     * @param drawableOnDisabled the drawableOnDisabled to set
     */
    public void setDrawableOnDisabled(Drawable drawableOnDisabled) {
        this.drawableOnDisabled = drawableOnDisabled;
    }

    /**
     * Sets enabled state, and changes graphics.
     * @param enabled the enabled state to set
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Refreshes the image so it switches between the normal and the disabled drawable.
        updateImage();
    }

}
