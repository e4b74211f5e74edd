/*
 * Helpers for images and videos, with no shared state. They turn an EXIF orientation into degrees,
 * pick a power-of-two decode subsample for a target size, guess from a file extension and the
 * platform MIME map whether a file is an image or video, and render a Drawable into a new bitmap.
 */
package com.jt18565.aAdv.util.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.webkit.MimeTypeMap;

import com.jt18565.aAdv.util.io.FileAdv;

import java.io.File;
import java.io.IOException;

public class MedAdv { 
    public static int rotationDegreesFromFile (File f) throws IOException {
        return rotationDegreesFromExifAttributes(new ExifInterface(f.getPath()));
    }
    
    public static int rotationDegreesFromExifAttributes (ExifInterface ei) {
        // A missing tag reads as ORIENTATION_NORMAL and ends up as 0.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        
        
        // Only the three pure rotations give 90, 180 or 270; every other value, flipped or
        // transposed ones included, gives 0.
        int rotationDegrees = orientation==ExifInterface.ORIENTATION_ROTATE_90?90:0;
        rotationDegrees = orientation==ExifInterface.ORIENTATION_ROTATE_180?180:rotationDegrees;
        rotationDegrees = orientation==ExifInterface.ORIENTATION_ROTATE_270?270:rotationDegrees;
        
        return rotationDegrees;        
    }

    
    public static int calculateInSampleSize (int realWidth, int realHeight, int reqWidth, int reqHeight) {
        // Largest power of two that keeps both halved dimensions above the requested size
        int imageHeight = realHeight;
        int imageWidth = realWidth;
        int inSampleSize = 1;
        // Example: a 4000x3000 image with a 500x500 request halves to 2000x1500. With 1 and 2 both
        // dimensions stay above 500, but with 4 the height is 375, so the result is 4 and the
        // decode is 1000x750. An image already within both bounds keeps 1.
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            int halfHeight = (imageHeight / 2);
            int halfWidth = (imageWidth / 2);
            while ((halfHeight / inSampleSize) > reqHeight 
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
    
    public static boolean isImageOrVideo(File f) {
        boolean isImageOrVideo = false;
        

        String ext = FileAdv.extractExtension(f);
        // The "*" result of FileAdv.extractExtension gives false without a MIME lookup.
        if (ext.equals("*")) {
            return false;
        }
        
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        // An extension the map does not know counts only if it is mkv in any case; the later mkv
        // test also accepts mkv when the map returns a non-image, non-video type.
        if (mimeType==null) {
            if (ext.equalsIgnoreCase("mkv")) {
                isImageOrVideo = true;
            }
        } else if (mimeType.startsWith("image")) {
            isImageOrVideo = true;
        } else if (mimeType.startsWith("video")
                || ext.equalsIgnoreCase("mkv") //MimeTypeMap may not recognize mkv files
                ) { 
            isImageOrVideo = true;
        }


        return isImageOrVideo;

    }
    
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable != null) {
            // A BitmapDrawable's bitmap is copied as an immutable ARGB_8888 bitmap rather than
            // handed back directly.
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            } else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }
    
        return bitmap;
    }





}
