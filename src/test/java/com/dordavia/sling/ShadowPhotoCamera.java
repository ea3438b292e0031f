package com.dordavia.sling;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** The camera, a device the host lacks: what it sees is a plain grey 640x480 scene, handed over as a JPEG picture. */
@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {
    @RealObject private Camera camera;

    public static byte[] picture() {
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
        scene.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg != null) jpeg.onPictureTaken(picture(), camera);
    }
}
