package com.dordavia.sling;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host has no build of the GIF library's native decoder (android-gif-drawable ships it for device ABIs only):
 * here the platform's decoder reads the file, and its first frame is shown as a still picture.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private static final List<Bitmap> gifs = new ArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openFile(String path) throws FileNotFoundException {
        Bitmap frame = BitmapFactory.decodeFile(path);
        if (frame == null) throw new FileNotFoundException("no GIF at " + path);
        synchronized (gifs) {
            gifs.add(frame);
            return gifs.size();
        }
    }

    private static Bitmap frame(long gif) {
        synchronized (gifs) {
            return gifs.get((int) gif - 1);
        }
    }

    @Implementation
    protected static int getWidth(long gif) {
        return frame(gif).getWidth();
    }

    @Implementation
    protected static int getHeight(long gif) {
        return frame(gif).getHeight();
    }

    /** Draws the frame; -1: no frame follows. */
    @Implementation
    protected static long renderFrame(long gif, Bitmap buffer) {
        new Canvas(buffer).drawBitmap(frame(gif), 0, 0, null);
        return -1;
    }
}
