// Stand-in for Glide 4's request.RequestOptions: placeholder, error, target size and scale of a load.
package com.bumptech.glide.request;

import android.widget.ImageView;

public class RequestOptions {

    private int placeholderId;
    private int errorId;
    private int width;
    private int height;
    private ImageView.ScaleType scaleType;

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    public RequestOptions override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Only records a view scale type, which RequestBuilder sets on the ImageView, while Glide's
     * centerCrop transforms the decoded bitmap.
     */
    public RequestOptions centerCrop() {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        return this;
    }

    public RequestOptions centerInside() {
        scaleType = ImageView.ScaleType.CENTER_INSIDE;
        return this;
    }

    public int getPlaceholderId() {
        return placeholderId;
    }

    public int getErrorId() {
        return errorId;
    }

    public int getOverrideWidth() {
        return width;
    }

    public int getOverrideHeight() {
        return height;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }
}
