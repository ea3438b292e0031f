/*
 * Chat bubble for a video message. bind takes the row's VideoBubbleViewHolder from the view tag
 * and colours the bubble and play icon from the conversation's correctness status. It then shows
 * retry, loading or play according to the media status and loads a thumbnail from the media path.
 * Tapping the retry icon resyncs the media through ChatController; tapping the thumbnail posts the
 * conversation on event channel 1 with code 6, but only when a media path exists.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.ChatConversation;

public class VideoChatBubble extends ChatBubble implements View.OnClickListener {

	private static String TAG = "VideoBubble";

	private VideoBubbleViewHolder holder3;

	public VideoChatBubble(ChatConversation conversation) {
		super(conversation);
	}

	@Override
	public void bind(View view, Context context, int position, boolean lastItem) {
		super.bind(view, context, position, lastItem);

		// The view's tag must hold a VideoBubbleViewHolder; holder3 must be set here before
		// bindContent and isFromCurrentUser read it.
		holder3 = (VideoBubbleViewHolder) view.getTag();

		bindContent();

		isFromCurrentUser();

		holder3.thumbnailLayout.setOnClickListener(this);

		// Resetting to grey first means a recycled row shows no stale thumbnail when both lookups
		// below return null.
		holder3.thumbnailImage.setImageResource(R.color.grey_1);
		int thumbnailSize = (int) UtterApp.appContext.getResources()
				.getDimension(R.dimen.chat_conv_image_video_bubble_width);
		// The content resolver is asked first; only when it returns null is a thumbnail generated
		// from the file, as a square the size of the bubble-width dimension.
		Bitmap image = MediaUtils.queryVideoThumbnail(context.getContentResolver(),
				conversation.getMediaPath(), 1);
		if(image == null) {
			image = MediaUtils.getInstance().getVideoThumbnail(conversation.getMediaPath(),
					thumbnailSize,
					thumbnailSize);
		}

		if (image != null) {
			holder3.thumbnailImage.setImageBitmap(image);
		}

		holder3.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		bindText(holder3.textView);
	}

	@Override
	protected void bindContent() {
		int http_status = conversation.getCorrectIncorrectStatus();

		int imageResource = -1;
		int playIconDrawable = -1;
		// Statuses 1 and 4 use the correct bubble, 2 the wrong one, and 3 and 5 the normal one;
		// any other value leaves the current background and play icon unchanged.
		switch (http_status) {
		case 1:
			imageResource = fromUser ? R.drawable.chat_imagebubble_correct_right
					: R.drawable.chat_imagebubble_correct_left;
			playIconDrawable= R.drawable.chat_audioplay_correct;
			break;

		case 2:
			imageResource = fromUser ? R.drawable.chat_imagebubble_wrong_right
					: R.drawable.chat_imagebubble_wrong_left;
			playIconDrawable= R.drawable.chat_audioplay_wrong;
			break;

		case 4:
			imageResource = fromUser ? R.drawable.chat_imagebubble_correct_right
					: R.drawable.chat_imagebubble_correct_left;
			setViewVisible(holder3.praiseLayout, true);
			playIconDrawable = R.drawable.chat_audioplay_correct;
			break;

		case 3:
		case 5:
			imageResource = fromUser ? R.drawable.chat_imagebubble_normal_right
					: R.drawable.chat_imagebubble_normal_left;
			playIconDrawable= R.drawable.chat_audioplay_normal;
			break;

		default:
			imageResource = -1;
			break;
		}

		if (imageResource != -1) {
			holder3.bubbleLayout.setBackgroundResource(imageResource);
		}
		if (playIconDrawable != -1) {
			holder3.playIcon.setImageDrawable(context.getResources().getDrawable(playIconDrawable));
		}
	}

	private void isFromCurrentUser() {
		int media_status = conversation.getMediaStatus();

		boolean isPlayVisible = false, isLoadingVisible = false, isRetryVisible = false;
		switch (media_status) {
		// Exactly one of retry, loading or play ends up visible: 0 shows retry and makes it
		// clickable, 1 shows loading, and 2 or any other value shows play.
		case 0:
			holder3.retryButton.setOnClickListener(this);
			isRetryVisible = true;
			break;

		case 1:
			holder3.retryButton.setOnClickListener(null);
			isLoadingVisible = true;
			break;

		case 2:
			holder3.retryButton.setOnClickListener(null);
			isPlayVisible = true;
			break;

		default:
			isPlayVisible = true;
		}
		setViewVisible(holder3.retryButton, isRetryVisible);
		setViewVisible(holder3.loadingText, isLoadingVisible);
		setViewVisible(holder3.playIcon, isPlayVisible);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivVideoRetry:
			ChatController.getInstance().syncMedia(conversation);
			break;
		case R.id.rlVideoThumbnail:
			// Without a media path, a tap on the thumbnail does nothing.
			if (conversation.getMediaPath() != null) {
				ServiceInvoker.invokeService(1, 6, conversation);
			}
			break;
		}
	}
}
