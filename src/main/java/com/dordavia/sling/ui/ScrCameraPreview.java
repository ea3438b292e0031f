/*
 * Opens the camera in onResume and releases it in onPause, so the preview exists only while the
 * screen is in front. The capture flag allows a single takePicture per camera opening. The JPEG
 * bytes from onPictureTaken are written to the caller's path, and the path is then either returned
 * directly or passed on to the caption screen.
 */
package com.dordavia.sling.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.CameraPreview;
import com.dordavia.sling.util.FileUtils;

/**
 * Takes one photo into EXTRA_IMAGE_PATH and returns RESULT_OK with that path. With
 * EXTRA_SHOW_CAPTION_SCREEN the photo goes through ScrAddCaption first, whose result is relayed.
 */
public class ScrCameraPreview extends BaseActivity implements Camera.PictureCallback {
    /**
     * Null whenever the screen is paused or camera permission is missing.
     */
    private Camera camera;
    private String imagePath;
    private FrameLayout previewContainer;
    /**
     * Set by the first tap and cleared only in onPause, so further taps do nothing while a photo
     * is pending.
     */
    private boolean capturing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_camera_preview);
        // The caller's file path, which receives the photo and is sent back.
        imagePath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
        previewContainer = findViewById(R.id.flCameraPreview);
        findViewById(R.id.ivCapture).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission, no camera is opened on this resume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }
        // Opened once per resume; onPause releases it and sets it back to null.
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none, in which case the screen closes.
            camera = Camera.open();
            if (camera == null) {
                finish();
                return;
            }
            previewContainer.addView(new CameraPreview(this, camera));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview view is removed before the camera is stopped and released; the next
            // opening adds a new one.
            previewContainer.removeAllViews();
            camera.stopPreview();
            camera.release();
            camera = null;
            capturing = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivCapture) {
            if (camera != null && !capturing) {
                capturing = true;
                // Only the JPEG callback is given, so onPictureTaken receives the compressed image
                // bytes.
                camera.takePicture(null, null, this);
            }
            return;
        }
        super.onClick(view);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        FileUtils.writeBytes(imagePath, data, false);
        if (getIntent().getBooleanExtra("EXTRA_SHOW_CAPTION_SCREEN", false)) {
            Intent captionIntent = new Intent(this, ScrAddCaption.class);
            captionIntent.putExtra("EXTRA_IMAGE_PATH", imagePath);
            // The same path is given as both the image and the compressed image.
            captionIntent.putExtra("EXTRA_COMPRESSED_IMAGE_PATH", imagePath);
            startActivityForResult(captionIntent, 1);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_IMAGE_PATH", imagePath));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relays the caption screen's result code and data unchanged, then closes.
        setResult(resultCode, data);
        finish();
    }
}
