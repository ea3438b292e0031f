/*
 * Lets the user preview a picked image or video, type a caption and hand the choice back to the
 * caller as an activity result. onCreate reads the paths and video flag, shows a non-cancelable
 * loading dialog and starts ThumbnailTask. The task prepares the preview off the main thread: a
 * thumbnail for a video, or a screen-sized copy of an image written to compressedImagePath. Its
 * completion fills the preview and dismisses the dialog, and the buttons then finish with a result
 * or open the video in a player.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.logging.AppLogger;

import java.io.File;

public class ScrAddCaption extends BaseActivity implements View.OnClickListener {
    private String mediaPath;
    private String compressedImagePath;
    /**
     * Written by ThumbnailTask on its worker thread for videos and read on the main thread only
     * after the task completes; stays null for images.
     */
    private Bitmap thumbnail;
    private String logTag = "ScrAddCaption";
    private EditText captionInput;
    private LoadingDialog progressDialog;
    private String caption;
    private ThumbnailTask thumbnailTask;
    /**
     * Defaults to false when the extra is absent and decides which path is returned: mediaPath for
     * videos, compressedImagePath for images.
     */
    private boolean isVideo;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        Bundle localBundle = getIntent().getExtras();
        if (localBundle != null) {
            this.mediaPath = localBundle.getString("EXTRA_IMAGE_PATH");
            this.compressedImagePath = localBundle.getString("EXTRA_COMPRESSED_IMAGE_PATH");
            this.isVideo = localBundle.getBoolean("EXTRA_IS_VIDEO", false);
        }
        setContentView(R.layout.scr_add_caption);
        this.progressDialog = new LoadingDialog(this);
        this.progressDialog.setMessage(getString(R.string.str_progress_loading_msg));
        this.progressDialog.setCancelable(false);
        // Shown before the task starts so the user cannot act until the preview is ready;
        // ThumbnailTask's completion dismisses it.
        showDialog(progressDialog);
        this.thumbnailTask = new ThumbnailTask();
        this.thumbnailTask.execute();
        ImageView ivPlayButton = (ImageView) findViewById(R.id.ivPlayButton);
        if (isVideo) {
            ivPlayButton.setVisibility(View.VISIBLE);
            ivPlayButton.setOnClickListener(this);
        }

        this.captionInput = ((EditText) findViewById(R.id.etCaption));
        findViewById(R.id.ivCancel).setOnClickListener(this);
        findViewById(R.id.ivOk).setOnClickListener(this);
    }

    private void initPermissionDialogs() {
        // Fills the preview once ThumbnailTask has finished. With no media path it returns
        // silently, and a missing file gives a toast; the caller dismisses the dialog either way.
        if (StringUtils.isNullOrEmpty(this.mediaPath)) {
            return;
        }
        ImageView imagePreviewView = (ImageView) findViewById(R.id.ivMediaPreview);
        File mediaFile = new File(this.mediaPath);
        // Existence is checked on the original mediaPath, even for images whose preview is decoded
        // from compressedImagePath.
        if (!mediaFile.exists()) {
            UiUtils.showToastAt(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        if (this.isVideo) {
            if (this.thumbnail != null) {
                imagePreviewView.setImageBitmap(this.thumbnail);
            }
        } else {
            Point displaySize = UiUtils.getScreenSize();
            // Decodes the copy the task saved, bounded by the screen size; a null result gets a
            // toast and leaves the preview empty.
            Bitmap previewBitmap = BitmapUtils.decodeScaledBitmap(this.compressedImagePath, displaySize.x, displaySize.y);
            if (previewBitmap == null) {
                UiUtils.showToastAt(getString(R.string.msg_image_not_available), Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                imagePreviewView.setImageBitmap(previewBitmap);
            }
        }
        // Adds pinch-zoom and panning to the preview; the attacher is not kept in a field.
        new uk.co.senab.photoview.PhotoViewAttacher(imagePreviewView);
    }


    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.ivCancel) {
            Intent returnIntent = new Intent();
            // Cancel still returns the path that matches the media type, together with
            // RESULT_CANCELED.
            String imagePath = this.isVideo ? this.mediaPath : compressedImagePath;
            returnIntent.putExtra("EXTRA_IMAGE_PATH", imagePath);
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();

        } else if (id == R.id.ivOk) {
            // Trimming means a caption of only spaces comes back as an empty string.
            caption = this.captionInput.getText().toString().trim();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("EXTRA_IS_VIDEO", isVideo);
            String imagePath = this.isVideo ? this.mediaPath : compressedImagePath;
            returnIntent.putExtra("EXTRA_IMAGE_PATH", imagePath);
            returnIntent.putExtra("EXTRA_CAPTION", caption);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        } else if (id == R.id.ivPlayButton) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // provider's configured roots; the catch turns that into a log entry and a toast.
                final Uri mediaUri = FileProvider.getUriForFile(this, "com.dordavia.sling.expert.fileprovider", new File(mediaPath));
                intent.setDataAndType(mediaUri, "video/*");
                startActivity(intent);
            } catch (IllegalArgumentException e) {
                AppLogger.log(Log.ERROR, logTag, "OnClick : " + e.getMessage());
                UiUtils.showResToast(R.string.error_occurred, Toast.LENGTH_SHORT);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.thumbnailTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the views and
            // dialog of a destroyed screen are not touched; true also interrupts a still-running
            // worker.
            this.thumbnailTask.cancel(true);
            this.thumbnailTask = null;
        }
    }


    /**
     * Its String parameters are ignored; it reads the outer activity's fields directly.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            if (!StringUtils.isNullOrEmpty(mediaPath)) {

                if (isVideo) {
                    thumbnail = MediaUtils.getInstance().getVideoThumbnail(mediaPath, 480, 480);
                } else if (!StringUtils.isNullOrEmpty(compressedImagePath)) {
                    Point displaySize = UiUtils.getScreenSize();
                    // Writes a copy of the original, scaled to the screen size, at
                    // compressedImagePath for initPermissionDialogs to decode; with no compressed
                    // path nothing is written.
                    BitmapUtils.saveScaledBitmap(mediaPath, compressedImagePath, displaySize.x, displaySize.y);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            updateUi(result);
        }


        protected void updateUi(Void result) {
            // Runs on the main thread after doInBackground, filling the preview before the dialog
            // is dismissed.
            super.onPostExecute(result);
            initPermissionDialogs();
            dismissDialog(progressDialog);
        }
    }
}
