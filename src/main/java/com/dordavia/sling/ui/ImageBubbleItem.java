/*
 * Renders a chat bubble that shows an image. bind runs the shared ChatBubble binding and takes the
 * ImageBubbleViewHolder2 stored as the view's tag. It then picks the bubble background from the
 * answer status, sets retry and loading visibility from the media status, and fills the thumbnail
 * and caption. The holder must be fetched before bindContent and isFromCurrentUser run, since both
 * write to it. A click on retry resyncs the media through ChatController; a click on the thumbnail
 * hands the conversation to ServiceInvoker.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.util.BitmapUtils;
import com.framework.core.logging.AppLogger;

public class ImageBubbleItem extends ChatBubble implements View.OnClickListener {

    private static String TAG = "ImageBubble";

    /**
     * Holder of the most recently bound view; bind sets it on each call, and the helper methods
     * and the click handlers read it.
     */
    private ImageBubbleViewHolder2 holder2;

    /**
     * Constructor.
     */
    public ImageBubbleItem(ChatConversation conv) {

        super(conv);

    }

    @Override
    public void bind(View view, Context context, final int pos, boolean chatScrollFlag) {

        // Calls ChatBubble's bind to take care of the common bindings to all chat bubbles
        super.bind(view, context, pos, chatScrollFlag);

        holder2 = (ImageBubbleViewHolder2) view.getTag();

        bindContent();

        isFromCurrentUser();

        holder2.thumbnailLayout.setOnClickListener(this);

        String thumbnailPath = conversation.getMediaPath();

        AppLogger.log(Log.DEBUG, TAG, "render(): Thumbnail path: " + thumbnailPath);

        // A grey placeholder is set first so a recycled view never keeps the previous message's
        // image; if both lookups below fail, the placeholder stays.
        holder2.thumbnailView.setImageResource(R.color.grey_1);

        // The bubble width limits both sides of the fallback decode, so that bitmap is never
        // requested larger than the bubble.
        int maxImageDimension = (int)
                UtterApp.appContext.getResources().getDimension(R.dimen.chat_conv_image_video_bubble_width);

        // The media-store thumbnail is tried first; the file itself is decoded at reduced size
        // only when that lookup returns null.
        Bitmap bitmap = MediaUtils.queryImageThumbnail(context.getContentResolver(), conversation.getMediaPath(), 1);

        if (bitmap == null) {

            bitmap = BitmapUtils.decodeScaledBitmap(conversation.getMediaPath(), maxImageDimension, maxImageDimension);

        }

        if (bitmap != null) {

            holder2.thumbnailView.setImageBitmap(bitmap);

        }

        holder2.imageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        bindText(holder2.imageText);

    }

    @Override
    protected void bindContent() {

        // -1 means no match: a status outside 1 to 5 leaves the bubble's current background
        // unchanged.
        int bgRes = -1;

        // Statuses 1 and 4 use the correct backgrounds, 2 the wrong ones, and 3 and 5 the normal
        // ones. In each case the right-side variant is chosen when fromUser is set, and the
        // left-side one otherwise.
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1:

                if (fromUser) {
                    bgRes = R.drawable.chat_imagebubble_correct_right;
                } else {
                    bgRes = R.drawable.chat_imagebubble_correct_left;
                }
                break;

            case 2:

                if (fromUser) {
                    bgRes = R.drawable.chat_imagebubble_wrong_right;
                } else {
                    bgRes = R.drawable.chat_imagebubble_wrong_left;
                }
                break;

            case 3:

            // Fall-through is intentional
            case 5:

                if (fromUser) {
                    bgRes = R.drawable.chat_imagebubble_normal_right;
                } else {
                    bgRes = R.drawable.chat_imagebubble_normal_left;
                }
                break;

            // Status 4 reuses the correct background and also shows the thumbs-up icon.
            case 4:

                if (fromUser) {
                    bgRes = R.drawable.chat_imagebubble_correct_right;
                } else {
                    bgRes = R.drawable.chat_imagebubble_correct_left;
                }

                // Thumbs up
                setViewVisible(holder2.thumbsUpIcon, true);

                break;
        }

        if (bgRes != -1)
            holder2.bubbleLayout.setBackgroundResource(bgRes);
    }

    /**
     * Sets the visibility of the retry button and the loading text from the media status.
     */
    private void isFromCurrentUser() {

        // Defaults are retry hidden and loading shown; each status case below overrides them as
        // needed.
        boolean showRetry = false;
        boolean showLoading = true;

        // For example, status 1 on a message from someone else keeps loading shown and retry
        // hidden, while status 0 shows only retry.
        switch (conversation.getMediaStatus()) {
            case 0:
                // Set retry button listener here itself, so that it works only in this state
                holder2.retryButton.setOnClickListener(this);

                showLoading = false;
                showRetry = true;

                break;
            case 1:
                // Disable listener here
                holder2.retryButton.setOnClickListener(null);

                // Loading is shown only for media not sent by the current user
                if (fromUser) {
                    showLoading = false;
                } else {
                    showLoading = true;
                }

                break;

            case 2:
                // No loading. no retry.

                // Disable listener here
                holder2.retryButton.setOnClickListener(null);

                showLoading = false;

                break;

            // Any other status hides both views and leaves the retry listener as it was.
            default:
                showLoading = false;

                break;
        }

        setViewVisible(holder2.retryButton, showRetry);
        setViewVisible(holder2.loadingText, showLoading);

    }

    @SuppressWarnings("boxing")
    @Override
    public void onClick(View view) {

        int clickedViewId = view.getId();

        // Both ids belong to views in ImageBubbleViewHolder2. A thumbnail click proceeds only when
        // the conversation has a media path.
        switch (clickedViewId) {

            case R.id.ivImageRetry:
                ChatController.getInstance().syncMedia(conversation);
                break;

            case R.id.rlImageThumbnail:

                if (conversation.getMediaPath() != null) {

                    ServiceInvoker.invokeService(1, 7, conversation);

                }

                break;

        }

    }

}
