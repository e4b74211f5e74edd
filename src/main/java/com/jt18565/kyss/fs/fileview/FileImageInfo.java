package com.jt18565.kyss.fs.fileview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Accessors synchronize on this instance, so a value set on one thread is seen by a getter on
 * another. The icon and the bitmap are still set separately.
 */
public class FileImageInfo {
  /** {@link #setIcon(Drawable)} */
  private Drawable icon;

  /** {@link #setBitmap(Bitmap)} */
  private Bitmap bitmap;

  /**
   * @return the bitmap
   */
  public synchronized Bitmap getBitmap() {
    return bitmap;
  }

  /**
   * @param bitmap the bitmap to set
   */
  public synchronized void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /**
   * @return the icon
   */
  public synchronized Drawable getIcon() {
    return icon;
  }

  /**
   * @param icon the icon to set
   */
  public synchronized void setIcon(Drawable icon) {
    this.icon = icon;
  }

}
