/*
 * Shows one image message in the live chat list and runs its media transfer. render binds the
 * holder, then sets the bubble background from the message's correction status. It then sets the
 * thumbnail, retry icon and loading label from the media status, which may start an upload or a
 * download through LiveChatController. Clicks on the retry icon and the thumbnail come back to
 * onClick, which either asks the controller to transfer the media again or reports an item event
 * to the listener. The holder field is replaced on every render, so later work reads whichever
 * holder was bound last.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.ui.ItemEventListener;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.UiUtils;

import java.io.File;

public class ImageBubble extends Bubble implements View.OnClickListener {

    private static String TAG = "ImageBubble";
    private ImageBubbleViewHolder imageBubbleViewHolder;

    public ImageBubble(LiveChatConversation conversation, LiveChat chat, ItemEventListener itemEventListener) {
        super(conversation, chat, itemEventListener);
        this.fragmentListener = itemEventListener;
    }

    @Override
    public void render(Context context, BubbleViewHolder viewHolder, int position, boolean needTime) {
        super.render(context, viewHolder, position, needTime);
        // The cast must come before setBackground and setMediaBackground, because both read
        // imageBubbleViewHolder; passing a holder of any other type throws ClassCastException
        // here.
        this.imageBubbleViewHolder = (ImageBubbleViewHolder) viewHolder;
        setBackground();
        setMediaBackground();
        this.imageBubbleViewHolder.rlImageThumbnail.setOnClickListener(this);
    }

    @Override
    protected void setText() {
        super.setText();
        // Posting defers the change to a later message on the calling thread's looper, so it runs
        // after super.setText and the rest of the current bind. Removing ALIGN_RIGHT from the
        // separator's params has no visible effect until requestLayout triggers a new layout pass.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams rlIndicatorSeparatorParams = (RelativeLayout.LayoutParams) imageBubbleViewHolder.vCorrectedTextSeparator.getLayoutParams();
                rlIndicatorSeparatorParams.removeRule(RelativeLayout.ALIGN_RIGHT);
                imageBubbleViewHolder.vCorrectedTextSeparator.requestLayout();
            }
        });
    }

    @Override
    protected void setBackground() {
        // A value of -1 marks that no case matched. A status outside 1 to 3 leaves the background
        // untouched, so a recycled view keeps whatever drawable it had before.
        int drawable = -1;
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1 /*CORRECTED*/:
                if (isMine()) {
                    drawable = R.drawable.chat_imagebubble_correct_right;
                } else {
                    drawable = R.drawable.chat_imagebubble_correct_left;
                }
                break;
            case 3: // NORMAL
                if (isMine()) {
                    drawable = R.drawable.chat_imagebubble_normal_right;
                } else {
                    drawable = R.drawable.chat_imagebubble_normal_left;
                }
                break;
            case 2 /*WRONG*/:
                if (isMine()) {
                    drawable = R.drawable.chat_imagebubble_wrong_right;
                } else {
                    drawable = R.drawable.chat_imagebubble_wrong_left;
                }
                break;
        }
        if (drawable != -1) {
            imageBubbleViewHolder.rlBubble.setBackgroundResource(drawable);
        }
    }

    /**
     * The local file path is built from the sent or received folder and the stored media path.
     * Example: status 3 with no local file shows the grey placeholder, starts a download and shows
     * the loading label. Status 3 with the file already present only loads the thumbnail. Status 1
     * shows the retry icon whether or not the file exists.
     */
    private void setMediaBackground() {
        int mediaStatus = conversation.getMediaStatus();
        boolean showRetry = false;
        boolean showLoading = false;
        String thumbnailPath = conversation.getMediaPath();
        StoragePaths.Category2 category2 = conversation.isMine() ? StoragePaths.Category2.SENT : StoragePaths.Category2.RECEIVED;
        String localPath = StoragePaths.getMediaPath(category2, StoragePaths.MediaType.IMAGE, thumbnailPath);
        File localFile = new File(localPath);

        boolean localFileExists = localFile.exists();
        if (localFileExists) {

            Glide.with(context)
                    .load(localFile)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.color.grey_1))
                    .into(imageBubbleViewHolder.ivImageThumbnail);

            // Clearing the listener here means the retry icon only reacts when the status switch
            // below sets it again for status 1.
            imageBubbleViewHolder.ivImageRetry.setOnClickListener(null);

            // The remote key is the transfer helper's media folder plus the stored media path.
            // This call runs on every render that sees status 2 and an existing local file.
            if (mediaStatus == 2) {
                // restart the upload of the local file
                LiveChatController.getInstance().startUpload(positionInList,
                        chat.isPrivate(), conversation.getId(),
                        localPath, S3FileTransferHelper.getInstance().getMediaFolder() + conversation.getMediaPath());
            }

        } else {
            Glide.with(context)
                    .load(Integer.valueOf(R.color.grey_1))
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.color.grey_1))
                    .into(imageBubbleViewHolder.ivImageThumbnail);
            // With no local file, only status 3 starts a download, from the same remote key form
            // into the local path.
            if (mediaStatus == 3) {//download from server

                localPath = StoragePaths.getMediaPath(category2, StoragePaths.MediaType.IMAGE, thumbnailPath);
                LiveChatController.getInstance().startDownload(positionInList, chat.isPrivate(), conversation.getId(),
                        S3FileTransferHelper.getInstance().getMediaFolder() + thumbnailPath, localPath);
                showLoading = true;
                imageBubbleViewHolder.ivImageRetry.setOnClickListener(null);

            }
        }
        // This switch runs after the branches above, so for status 2 it sets the loading label
        // even when no local file exists. Any status other than 1, 2 or 3 hides both the retry
        // icon and the loading label.
        switch (mediaStatus) {

            case 1:
                imageBubbleViewHolder.ivImageRetry.setOnClickListener(this);
                showRetry = true;
                break;
            case 2:
                showLoading = true;
                imageBubbleViewHolder.ivImageRetry.setOnClickListener(null);
                break;

        }

        UiUtils.setVisibleOrGone(imageBubbleViewHolder.ivImageRetry, showRetry);
        UiUtils.setVisibleOrGone(imageBubbleViewHolder.tvImageLoading, showLoading);
    }

    @Override
    public void onClick(View v) {
        // Both views share this listener, so the view id picks the action; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.ivImageRetry:
                LiveChatController.getInstance().transferMedia(
                        positionInList,
                        chat.isPrivate(), conversation
                );
                break;
            case R.id.rlImageThumbnail:
                // A null media path means there is no image to open, so the event is not sent.
                if (conversation.getMediaPath() != null) {
                    fragmentListener.onItemEvent(7, conversation);
                }
                break;
        }

    }
}
