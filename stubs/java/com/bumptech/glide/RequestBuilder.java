// Stand-in for Glide 4's RequestBuilder: decodes a file, uri, url or resource and sets it on an ImageView.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestBuilder<TranscodeType> {

    private static final Map<ImageView, RequestBuilder<?>> current = new WeakHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService fetcher = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "glide-fetch");
        thread.setDaemon(true);
        return thread;
    });

    private final RequestManager manager;
    private final Object model;
    private RequestOptions options = new RequestOptions();

    RequestBuilder(RequestManager manager, Object model) {
        this.manager = manager;
        this.model = model;
    }

    /**
     * Replaces the options held so far, so with two apply calls only the last counts here; Glide's
     * apply merges the new options into the existing ones.
     */
    public RequestBuilder<TranscodeType> apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    /** Shows the placeholder, then the decoded image, or the error image (else the placeholder) on failure. */
    public void into(ImageView view) {
        synchronized (current) {
            current.put(view, this);
        }
        if (!manager.deferWhilePaused(() -> start(view))) start(view);
    }

    /** A later load into the same view replaces this one. */
    private void start(ImageView view) {
        synchronized (current) {
            if (current.get(view) != this) return;
        }
        if (options.getScaleType() != null) view.setScaleType(options.getScaleType());
        setResource(view, options.getPlaceholderId());
        if (model == null) {
            deliver(view, null);
        } else if (model instanceof Integer) {
            try {
                view.setImageDrawable(manager.context.getDrawable((Integer) model));
            } catch (RuntimeException e) {
                deliver(view, null);
            }
        } else if (model instanceof String && ((String) model).matches("(?i)https?://.*")) {
            fetcher.execute(() -> {
                Bitmap bitmap = decode();
                mainHandler.post(() -> deliver(view, bitmap));
            });
        } else {
            // Files and content uris are read and decoded here on the calling thread, unlike
            // Glide, which loads them off the main thread; only http(s) urls go to the fetcher.
            deliver(view, decode());
        }
    }

    private Bitmap decode() {
        try (InputStream in = open()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Without override the image decodes at full size, where Glide would downsample it to
            // the view's size.
            int width = options.getOverrideWidth();
            int height = options.getOverrideHeight();
            if (width > 0 && height > 0) {
                decodeOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
                int sample = 1;
                while (decodeOptions.outWidth / (sample * 2) >= width && decodeOptions.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
                decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sample;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } catch (Exception e) {
            return null;
        }
    }

    private InputStream open() throws Exception {
        if (model instanceof File) return new FileInputStream((File) model);
        String path = (String) model;
        if (path.matches("(?i)https?://.*")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getInputStream();
        }
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) return new FileInputStream(path);
        return manager.context.getContentResolver().openInputStream(uri);
    }

    private void deliver(ImageView view, Bitmap bitmap) {
        synchronized (current) {
            if (current.get(view) != this) return;
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (options.getErrorId() != 0) {
            setResource(view, options.getErrorId());
        }
    }

    private void setResource(ImageView view, int resourceId) {
        view.setImageDrawable(resourceId == 0 ? null : manager.context.getDrawable(resourceId));
    }
}
