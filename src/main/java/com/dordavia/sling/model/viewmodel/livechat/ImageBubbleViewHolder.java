/*
 * Looks up the image-specific child views of an image chat bubble once, when the holder is
 * created, on top of what BubbleViewHolder binds. The fields are package-private, so ImageBubble
 * reads them directly; a layout whose view has a different type fails the cast at construction.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class ImageBubbleViewHolder extends BubbleViewHolder {
    LinearLayout llImageBubble;
    ImageView ivImageThumbnail;
    RelativeLayout rlImageThumbnail;
    ImageView ivImageRetry;
    TextView tvImageLoading;

    public ImageBubbleViewHolder(View view) {
        super(view);
        this.llImageBubble = (LinearLayout) view.findViewById(R.id.llImageBubble);
        this.rlImageThumbnail = (RelativeLayout) view.findViewById(R.id.rlImageThumbnail);
        this.ivImageThumbnail = (ImageView) view.findViewById(R.id.ivImageThumbnail);
        this.ivImageRetry = (ImageView) view.findViewById(R.id.ivImageRetry);
        this.tvImageLoading = (TextView) view.findViewById(R.id.tvImageLoading);
    }
}
