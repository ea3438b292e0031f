package com.dordavia.sling.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes image files at a reduced size, so that large photos fit in memory.
 */
public class BitmapUtils {
    /**
     * The largest media file, in bytes, that may be sent in a chat.
     */
    public static final long MAX_FILE_SIZE = 10L * 1024 * 1024;

    /**
     * The format images are saved in.
     */
    public static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Decodes the file sampled down by a power of two, as far as it stays at least the requested
     * width and height. Null when the path is null or the file is no image.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes a copy of the source image, decoded at about the given size, to the destination.
     * False when the source could not be decoded or the copy not written.
     */
    public static boolean saveScaledBitmap(String sourcePath, String destinationPath, int width, int height) {
        Bitmap bitmap = decodeScaledBitmap(sourcePath, width, height);
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream outputStream = new FileOutputStream(destinationPath)) {
            return bitmap.compress(compressFormat, 90, outputStream);
        } catch (IOException e) {
            return false;
        }
    }
}
