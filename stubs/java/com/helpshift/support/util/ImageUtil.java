// Stand-in for Helpshift's ImageUtil (not served here): decodes an image file, halving it until its larger side fits.
package com.helpshift.support.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {

    /** A size of -1 (or any size under 1) keeps the image whole. Null when the file can't be decoded. */
    public static Bitmap decodeBitmap(String path, int size) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (size > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > size) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
