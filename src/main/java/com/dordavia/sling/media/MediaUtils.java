/*
 * Groups several media helpers: a thumbnail built from a video path, media-store thumbnail lookups
 * by file path, content-URI-to-path resolution, and one audio recorder held by a singleton.
 * Recording state lives in the recorder and outputPath fields. startAudioRecording2 creates and
 * starts a recorder, and stopAudioRecording2 stops and frees it, returning the path only if
 * stopping succeeded. A persisted flag, read in the constructor and set by the recorder's error
 * listener, moves later recordings from 96000 Hz to 16000 Hz; older platform levels get 16000 Hz
 * as well. The static helpers share no state with the singleton.
 */
package com.dordavia.sling.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.io.IOException;

/**
 * MediaUtils class
 * Helper class for media playing and recording
 */
public class MediaUtils {
    private static String tag = "MediaUtils";
    private MediaRecorder recorder;
    private String outputPath = null;
    /**
     * Becomes true once a recording fails with the error code handled in the listener below; it is
     * persisted so it survives restarts.
     */
    private boolean samplingRateError;
    /**
     * Built at class load, so the flag is read from SettingsManager once; after that only the
     * error listener changes it.
     */
    private static final MediaUtils instance = new MediaUtils();

    public static MediaUtils getInstance() {
        return instance;
    }

    private MediaUtils() {
        samplingRateError = SettingsManager.getInstance().getBoolean("AUDIO_RECORDING_DEFAULT_SAMPLING_RATE_ERROR", false);
    }

    /**
     * Get video thumbnail from current path
     *
     * @param filePath video file full path
     * @return video thumbnail bitmap
     */
    public Bitmap getVideoThumbnail(String filePath, int width, int height) {
        // MINI_KIND asks the platform for a reduced frame, which is then cropped and scaled to
        // width by height; a null frame (for example from an unreadable file) is returned
        // unchanged as null.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        return bitmap != null ? extractThumbnail(bitmap, width, height) : bitmap;
    }

    /**
     * Get video thumbnail from current path
     *
     * @param filePath video file full path
     * @return video thumbnail bitmap
     */
    public static Bitmap queryVideoThumbnail(ContentResolver cr, String filePath, int kind) {
        // Finds the media-store row whose DATA column equals filePath, reads an id from the first
        // match and asks the platform thumbnail store for that id at the given kind. No match, a
        // null cursor or any exception (logged) gives null.
        try {
            Bitmap bitmap = null;
            // query the media store for the file
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{""}, MediaStore.Video.VideoColumns.DATA + "=?", new String[]{filePath}, null);

            // try to get thumbnailId
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(""));
                    // Closed before the thumbnail lookup because only the id is needed from it;
                    // the else branch closes an empty cursor.
                    cursor.close();

                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, kind, null);
                } else {
                    cursor.close();
                }
            }

            return bitmap;
        } catch (Exception e) {
            AppLogger.log(Log.ERROR, tag, "Exception in getVideoThumbnail :" + e.getMessage());
        }
        return null;
    }

    /**
     * Get image thumbnail from current path
     *
     * @param filePath image file full path
     * @return image thumbnail bitmap
     */
    public static Bitmap queryImageThumbnail(ContentResolver cr, String filePath, int kind) {
        // Same lookup as queryVideoThumbnail, but against the image media store and the image
        // thumbnail table.
        try {
            Bitmap bitmap = null;
            // query the media store for the file
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{""}, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{filePath}, null);

            // try to get thumbnailId
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(""));
                    cursor.close();

                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, null);
                } else {
                    cursor.close();
                }
            }
            return bitmap;
        } catch (Exception e) {
            AppLogger.log(Log.ERROR, tag, "Exception in getImageThumbnail :" + e.getMessage());
        }
        return null;
    }

    /**
     * Create thumbnail of bitmap based on width and height
     *
     * @param avatar source bitmap
     * @return scaled thumbnail
     */
    public Bitmap extractThumbnail(Bitmap avatar, int width, int height) {
        // ThumbnailUtils scales and centre-crops so the result is exactly width by height.
        return ThumbnailUtils.extractThumbnail(avatar, width, height);
    }

    /**
     * Creates a new recorder and starts writing HE-AAC in an MPEG-4 container to outputPath. The
     * setup order follows the MediaRecorder state machine: source, then format, then encoder and
     * its parameters, then output file, prepare and start; any other order throws
     * IllegalStateException. Those exceptions and IOException are only logged, and the method
     * returns normally either way.
     */
    public void startAudioRecording2(String outputPath) {

        try {
            // 2. set output destination
            this.outputPath = outputPath;

            // 3. set sources
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);

            // 4. set media container format
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // 5. set encoder
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
            // 128000 bit/s; the 96000 Hz rate set next holds unless the fallback below replaces
            // it.
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(96000);
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    AppLogger.log(Log.DEBUG, tag, "startAudioRecording(): onError: " + what + "| " + extra);
                    // Only this extra code triggers the fallback. It signals ServiceInvoker with
                    // the code, sets and persists the flag so that the next start uses 16000 Hz,
                    // and tears down the recorder; other errors are only logged.
                    if (extra == -1007) {
                        ServiceInvoker.invokeService(4, 251, extra);
                        samplingRateError = true;
                        SettingsManager.getInstance().putBoolean("AUDIO_RECORDING_DEFAULT_SAMPLING_RATE_ERROR", true);

                        if (recorder != null) {
                            try {
                                // stop() can throw when no valid audio was captured; the exception
                                // is ignored so reset and release still run in finally.
                                recorder.stop();
                            } catch (Exception e) {
                            } finally {
                                recorder.reset();
                                recorder.release();
                                recorder = null;
                            }
                        }
                    }
                }
            });

            // fall back to 16000 Hz after a sampling rate error or on older devices
            if (samplingRateError || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The later setAudioSamplingRate call replaces the 96000 Hz set above, because the
                // last value before prepare() applies. The version check covers API 22 and below.
                recorder.setAudioSamplingRate(16000);
            }
            // 6. set output file
            recorder.setOutputFile(this.outputPath);

            // 8. prepare
            recorder.prepare();
            // 9. start recording
            recorder.start();

        } catch (IllegalStateException e) {
            AppLogger.log(Log.DEBUG, tag, "startAudioRecording(): exception : " + e.getMessage());
        } catch (IOException e) {
            AppLogger.log(Log.DEBUG, tag, "startAudioRecording(): exception : " + e.getMessage());
        }

        AppLogger.log(Log.DEBUG, tag, "startAudioRecording(): Recording started");
    }

    /**
     * Returns the path only when stop() succeeds; a failed stop, or no recorder at all, gives
     * null. finally frees the recorder in every case, and clearing outputPath makes a second call
     * return null.
     */
    public String stopAudioRecording2() {
        String resultPath = null;
        if (recorder != null) {
            try {
                recorder.stop();
                AppLogger.log(Log.DEBUG, tag, "stopAudioRecording(): Audio recorded successfully");

                resultPath = this.outputPath;

            } catch (Exception e) {
                AppLogger.log(Log.DEBUG, tag, "stopAudioRecording(): exception: " + e.getMessage());
            } finally {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
        }
        this.outputPath = null;
        return resultPath;
    }

    /**
     * Resolves a URI to a file path from the DATA column of the first row. A null URI gives null.
     * A null cursor, no rows or an empty value falls back to uri.getPath(), so a URI whose path is
     * /x/y.jpg returns /x/y.jpg when the store has no DATA value.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = null;
        String[] proj = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(proj[0]);
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return StringUtils.isNullOrEmpty(path) ? uri.getPath() : path;
    }
}
