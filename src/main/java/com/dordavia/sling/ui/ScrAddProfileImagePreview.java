/*
 * Lets the user crop a chosen picture to a square, oval-framed profile image and returns the saved
 * file's path. onCreate takes the source path from the intent, sets outputPath from
 * StoragePaths.getNestedTempDir, shows a blocking loading dialog and starts CropTask. CropTask
 * writes a copy of the source, scaled to the free screen area, to outputPath. When it completes,
 * initPermissionDialogs loads that copy into the crop view and the dialog is dismissed. The tick
 * button overwrites outputPath with the cropped pixels and returns it with RESULT_OK; cancel
 * returns RESULT_CANCELED with no data.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ScrAddProfileImagePreview extends BaseActivity implements
        View.OnClickListener {

    private ImageView tickButton;
    private ImageView cancelButton;
    private Bitmap croppedBitmap;
    private LoadingDialog progressDialog;
    /**
     * Shared by the task, the preview loader and the tick handler: first the scaled copy, then
     * overwritten with the crop and returned.
     */
    private String outputPath;
    private String mediaPath;
    private CropTask cropTask;
    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_add_profile_image_preview);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mediaPath = extras.getString("mediaPath");
        }
        this.progressDialog = new LoadingDialog(this);
        this.progressDialog.setMessage(getString(R.string.str_progress_loading_msg));
        this.progressDialog.setCancelable(false);
        showDialog(this.progressDialog);
        this.outputPath = StoragePaths.getNestedTempDir();
        this.cropTask = new CropTask();
        // The task's results reach the UI only through onPostExecute, which cannot run until
        // onCreate returns on the main thread, so cropView is assigned by then.
        this.cropTask.execute();
        this.tickButton = ((ImageView) findViewById(R.id.ivTick));
        this.tickButton.setOnClickListener(this);

        this.cancelButton = ((ImageView) findViewById(R.id.ivCancel));
        this.cancelButton.setOnClickListener(this);
        this.cropView = ((CropImageView) findViewById(R.id.civProfileImage));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with endScreen under the same key in onPause, bracketing each time the screen is
        // in the foreground.
        AnalyticsHelper.getInstance().trackScreen(this, "ScrAddProfileImagePreview",
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setScreenName(getString(R.string.anl_scr_profile_image_selection))
                        .build());

    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(this, "ScrAddProfileImagePreview");

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.ivCancel:
                // The source is deleted only when its path equals the one returned by
                // getNestedTempDir and the file exists; any other source is left in place.
                if (this.mediaPath != null) {
                    // delete temp file
                    File tempFile = new File(mediaPath);
                    if (this.mediaPath.equals(StoragePaths.getNestedTempDir()) && tempFile.exists()) {
                        tempFile.delete();
                    }
                }

                // No intent is returned, so the caller gets no path on cancel.
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                break;
            case R.id.ivTick:
                this.croppedBitmap = cropView.getCroppedImage();
                final ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
                // If the crop view yields no bitmap nothing is written, and outputPath, still
                // holding CropTask's scaled copy, is returned with RESULT_OK all the same.
                if (croppedBitmap != null) {
                    croppedBitmap.compress(BitmapUtils.compressFormat, 100, byteArrayOutStream);
                    byte[] croppedImageBytes = byteArrayOutStream.toByteArray();
                    // The crop is encoded in memory, then written over the same file the preview
                    // was loaded from.
                    FileUtils.writeBytes(this.outputPath, croppedImageBytes, false);
                    this.croppedBitmap = null;
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("EXTRA_IMAGE_PATH", outputPath);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                break;
        }
    }

    private void initPermissionDialogs() {
        // Runs on the main thread once CropTask ends; each failed check shows a toast and leaves
        // the crop view empty, while the caller still dismisses the dialog.
        if (StringUtils.isNullOrEmpty(this.mediaPath)) {
            UiUtils.showToastAt(getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        File mediaFile = new File(this.mediaPath);
        if (!mediaFile.exists()) {
            UiUtils.showToastAt(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        // The scaled copy must exist too; it is absent when CropTask wrote nothing.
        mediaFile = new File(this.outputPath);
        if (!mediaFile.exists()) {
            UiUtils.showToastAt(getString(R.string.msg_image_not_available), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        if (!StringUtils.isNullOrEmpty(this.mediaPath)) {
            Point displaySize = UiUtils.getScreenSize();
            Resources resources = UtterApp.appContext.getResources();
            // Image height is the screen height minus the divider and bottom bar, each truncated
            // to whole pixels before adding: 1920 - (2 + 150) = 1768, the same bound CropTask
            // used.
            int maxHeight = displaySize.y - ((int) resources.getDimension(R.dimen.divider_height) + (int) resources.getDimension(R.dimen.profile_image_preview_bottom_bar_height));
            this.croppedBitmap = BitmapUtils.decodeScaledBitmap(this.outputPath, displaySize.x, maxHeight);
            this.cropView.setImageBitmap(this.croppedBitmap);
            // A fixed 10:10 ratio keeps the crop frame square, and the oval shape draws a circle
            // inside it.
            this.cropView.setAspectRatio(10, 10);
            this.cropView.setFixedAspectRatio(true);
            this.cropView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
            this.cropView.setCropShape(CropImageView.CropShape.OVAL);
            this.cropView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        }
    }


    private class CropTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // With either path null or empty the task writes nothing.
            if (!StringUtils.isNullOrEmpty(mediaPath) && !StringUtils.isNullOrEmpty(outputPath)) {
                Point displaySize = UiUtils.getScreenSize();
                Resources resources = UtterApp.appContext.getResources();
                int screenHeight = displaySize.y - ((int) resources.getDimension(R.dimen.divider_height) + (int) resources.getDimension(R.dimen.profile_image_preview_bottom_bar_height));
                BitmapUtils.saveScaledBitmap(mediaPath, outputPath, displaySize.x, screenHeight);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            updateUi(result);
        }

        protected void updateUi(Void result) {
            // The crop view is set up before the dialog is dismissed, so it is ready when the
            // screen becomes usable.
            super.onPostExecute(result);
            initPermissionDialogs();
            dismissDialog(progressDialog);
        }
    }
}
