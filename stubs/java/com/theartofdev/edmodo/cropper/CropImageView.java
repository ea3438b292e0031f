// Stand-in for Android-Image-Cropper's CropImageView (not served here): shows the image with a centred crop window and crops it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The crop window is the largest one of the set aspect ratio centred on the image; it is not dragged. */
public class CropImageView extends ImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    public enum ScaleType { FIT_CENTER }

    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;
    private CropShape cropShape = CropShape.RECTANGLE;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowPaint.setStyle(Paint.Style.STROKE);
        windowPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        windowPaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * Unlike the library, which throws for a value of zero or less and turns the fixed aspect
     * ratio on, this only stores the values, so the window stays the whole image until
     * setFixedAspectRatio(true).
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    /** Guidelines are shown only while dragging, which this stand-in does not do. */
    public void setGuidelines(Guidelines guidelines) {
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    /**
     * The argument is ignored and FIT_CENTER always set, where the library applies any of its
     * several scale types.
     */
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** The pixels inside the crop window, or null when there is no image. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect window = cropWindow(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height());
    }

    private Rect cropWindow(int width, int height) {
        if (!fixedAspectRatio) return new Rect(0, 0, width, height);
        int cropWidth = width;
        int cropHeight = cropWidth * aspectRatioY / aspectRatioX;
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = cropHeight * aspectRatioX / aspectRatioY;
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF window = new RectF(cropWindow(bitmap.getWidth(), bitmap.getHeight()));
        getImageMatrix().mapRect(window);
        window.offset(getPaddingLeft(), getPaddingTop());
        if (cropShape == CropShape.OVAL) canvas.drawOval(window, windowPaint);
        else canvas.drawRect(window, windowPaint);
    }
}
