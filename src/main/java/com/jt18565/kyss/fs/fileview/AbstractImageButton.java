package com.jt18565.kyss.fs.fileview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jt18565.aAdv.ui.ImageViewAdv;
import com.jt18565.aAdv.ui.UiAdv;
import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.KyssConstants;

/**
 * A base class for image buttons that show a hint.
 */
public abstract class AbstractImageButton extends ImageViewAdv {
  /** Used to save the {@link View.OnClickListener} from the user */
  private View.OnClickListener externalOnClickListener;

  /** {@link InnerOnCliclListener} */
  private InnerOnCliclListener innerOnClickListener = new InnerOnCliclListener();

  /** {@link InnerOnLongClickListener} */
  private InnerOnLongClickListener innerOnLongClickListener = new InnerOnLongClickListener();

  /** {@link InnerOnHoverListener} */
  private InnerOnHoverListener innerOnHoverListener = new InnerOnHoverListener();

  /** Hint for the button. */
  private String hint;

  /** Set when the focus was gained during the current touch event. */
  private boolean focusGainedControlFlag = false;

  /** Set when a long click was performed during the current gesture. */
  private boolean longClickPerformed = false;

  /**
   * Creates an image button object.
   *
   * @param context
   *     The parent context.
   */
  public AbstractImageButton(Context context) {
    super(context);
    // super is called to get past the override below, which only stores the caller's listener. The
    // inner listener then forwards to it.
    super.setOnClickListener(innerOnClickListener);
    super.setOnLongClickListener(innerOnLongClickListener);
    super.setOnHoverListener(innerOnHoverListener);
  }

  /**
   * Creates an image button object.
   *
   * @param context
   *          Parent context.
   * @param attrs
   *          Additional attributes.
   */
  public AbstractImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    initView(context, attrs, 0);

    super.setOnClickListener(innerOnClickListener);
    super.setOnLongClickListener(innerOnLongClickListener);
    super.setOnHoverListener(innerOnHoverListener);
  }

  /**
   * Creates an image button object.
   *
   * @param context
   *          Parent context.
   * @param attrs
   *          Additional attributes.
   * @param defStyle
   *          Additional style attributes
   */
  public AbstractImageButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    initView(context, attrs, defStyle);

    super.setOnClickListener(innerOnClickListener);
    super.setOnLongClickListener(innerOnLongClickListener);
    super.setOnHoverListener(innerOnHoverListener);
  }

  /**
   * Saves the {@link View.OnClickListener}
   *
   * @see android.view.View#setOnClickListener(android.view.View.OnClickListener)
   * @param l
   *          The {@link View.OnClickListener}
   */
  @Override
  public void setOnClickListener(View.OnClickListener l) {
    Log.d(KyssConstants.getLogTag(), "setOnClickListener: " + (l == null ? "null" : l.getClass().getName()));
    externalOnClickListener = l;
  }

  /**
   * Returns the external On Click Listener.
   *
   * @return the external On Click Listener
   */
  protected final View.OnClickListener getExternalAIBOnClickListener() {
    return externalOnClickListener;
  }

  /**
   * Returns <code>true</code> if the focus gained caused the event.
   *
   * @return <code>true</code> if when the screen touched the focus gained caused this event.
   */
  protected boolean isFocusGainedControlFlag() {
    return focusGainedControlFlag;
  }

  /**
   * Sets whether screen touched the focus gained caused this event.
   *
   * @param focusGainedControlFlag
   */
  protected void setFocusGainedControlFlag(boolean focusGainedControlFlag) {
    this.focusGainedControlFlag = focusGainedControlFlag;
  }

  /**
   * @see android.view.View#onTouchEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Reset before dispatch so the flag only reflects a focus change during this event. A tap on a
    // view that is focusable in touch mode and not yet focused only takes focus and does not
    // click, so the click is done here.
    focusGainedControlFlag = false;
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      longClickPerformed = false;
    }
    boolean ldone = super.onTouchEvent(event);
    // onClick and onLongClick clear the flag, so a click the platform already performed in
    // super.onTouchEvent is not repeated.
    if (focusGainedControlFlag && !longClickPerformed && isFocusableInTouchMode()) {
      performClick();
    }
    return ldone;
  }

  /**
   * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
   */
  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    // Set while super.onTouchEvent runs, then read back in onTouchEvent.
    focusGainedControlFlag = gainFocus;
    if (gainFocus) {
      UiAdv.hideSoftKeyboard(this);
    }
  }

  /**
   * @return the hint
   */
  protected String getHint() {
    return hint;
  }

  /**
   * @param hint the hint to set
   */
  protected void setHint(String hint) {
    this.hint = hint;
  }

  /**
   * This method is called in the constructor to be able to initialize custom attributes.
   *
   * @param context
   * @param attrs
   * @param defStyleAttr
   */
  protected abstract void initView(Context context, AttributeSet attrs, int defStyleAttr);

  /**
   * Shows the hint on long click.
   */
  protected class InnerOnLongClickListener implements OnLongClickListener {

    /**
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public boolean onLongClick(View v) {
      // Cleared so a touch that ended in a long press does not also trigger a click from
      // onTouchEvent.
      setFocusGainedControlFlag(false);
      longClickPerformed = true;
      return UiAdv.popUpHint(getContext(), v, getHint());
    }

  }

  /**
   * Shows the hint while hovering and hides it on exit.
   */
  protected class InnerOnHoverListener implements OnHoverListener {

    /**
     * @see android.view.View.OnHoverListener#onHover(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onHover(View v, MotionEvent event) {
      boolean popUpHint = false;
      if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
        popUpHint = UiAdv.popUpHint(getContext(), v, getHint());
      } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
        UiAdv.hideHint();
        // Reporting the exit as handled stops it from being dispatched further once the hint is
        // hidden.
        popUpHint = true;
      }

      return popUpHint;
    }
  }

  /**
   * Forwards clicks to the external listener.
   */
  protected class InnerOnCliclListener implements OnClickListener {

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
      setFocusGainedControlFlag(false);
      if (getExternalAIBOnClickListener() != null) {
        // An exception from the caller's listener is logged and swallowed, so it never leaves the
        // click dispatch.
        try {
          getExternalAIBOnClickListener().onClick(v);
        } catch (Exception le) {
          Log.w(KyssConstants.getLogTag(), "Error while executing OnClickListener", le);
        }
      }
    }
  }

}
