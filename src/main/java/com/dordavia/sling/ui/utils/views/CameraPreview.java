package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.framework.core.logging.AppLogger;

import java.io.IOException;

/**
 * Shows a preview for a Camera the caller has already opened. This view never opens or releases
 * it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String tag = "CameraPreview";
    private SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
    }


    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A preview can start only once the surface exists, hence here rather than in the
            // constructor.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            AppLogger.log(Log.DEBUG, tag, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // nothing to do
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The surface may be gone by the time of this callback, leaving nothing to restart.
        if (this.holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // restart preview
        try {
            // Restarts after every size or format change. Failures are logged, not thrown.
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();

        } catch (Exception e) {
            AppLogger.log(Log.ERROR, tag, "Error starting camera preview: " + e.getMessage());
        }
    }

}
