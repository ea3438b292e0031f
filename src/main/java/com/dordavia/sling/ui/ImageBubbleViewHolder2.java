/*
 * Extends ConversationViewHolder with the views of an image chat bubble. Each view is looked up
 * once from the inflated row, so ImageBubbleItem can bind the thumbnail, caption, retry button and
 * loading text without repeated findViewById calls.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class ImageBubbleViewHolder2 extends ConversationViewHolder {

    LinearLayout bubbleLayout2;
    RelativeLayout thumbnailLayout;
    ImageView thumbnailView;
    TextView imageText;
    ImageView retryButton;
    TextView loadingText;

    public ImageBubbleViewHolder2(View convertView) {

        super(convertView);

        bubbleLayout2 = (LinearLayout) convertView.findViewById(R.id.llImageBubble);

        thumbnailLayout = (RelativeLayout) convertView.findViewById(R.id.rlImageThumbnail);
        thumbnailView = (ImageView) convertView.findViewById(R.id.ivImageThumbnail);
        imageText = (TextView) convertView.findViewById(R.id.tvImageText);
        // Its id, ivImageRetry, is the one ImageBubbleItem.onClick checks to start a media resync;
        // rlImageThumbnail above is the other click target.
        retryButton = (ImageView) convertView.findViewById(R.id.ivImageRetry);
        loadingText = (TextView) convertView.findViewById(R.id.tvImageLoading);

    }


}
