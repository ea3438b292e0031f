/*
 * Conversation row holder for a video message. It adds lookups for the bubble, thumbnail area and
 * image, play and retry icons, loading label and caption text, which VideoChatBubble switches
 * between while binding.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class VideoBubbleViewHolder extends ConversationViewHolder {
	LinearLayout bubbleLayout3;
	RelativeLayout thumbnailLayout;
	ImageView thumbnailImage;
	ImageView playIcon;
	ImageView retryButton;
	TextView loadingText;
	TextView textView;

	public VideoBubbleViewHolder(View v) {
		super(v);

		bubbleLayout3 = (LinearLayout) v.findViewById(R.id.llVideoBubble);
		thumbnailLayout = (RelativeLayout) v.findViewById(R.id.rlVideoThumbnail);
		thumbnailImage = (ImageView) v.findViewById(R.id.ivVideoImage);
		// Uses the platform TextView, unlike the custom TextView used by other holders in this
		// package.
		textView = (TextView)v.findViewById(R.id.tvVideoText);
		playIcon = (ImageView) v.findViewById(R.id.ivVideoPlay);
		retryButton = (ImageView) v.findViewById(R.id.ivVideoRetry);
		loadingText = (TextView) v.findViewById(R.id.tvVideoLoading);
	}
}
