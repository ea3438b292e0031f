package com.dordavia.sling.ui.livechat;

import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dordavia.sling.communication.LiveChatCommunicationController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.LearnerInfo;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.storage.chat.LiveChatConversationFactory;
import com.dordavia.sling.ui.BaseActivity;
import com.dordavia.sling.ui.ItemEventListener;
import com.dordavia.sling.ui.ScrCameraPreview;
import com.dordavia.sling.util.PermissionManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A tutor's private chat with one learner, the chat LiveChatController.openChat stored. Hosts
 * FrgLiveChatConversation under the reply bar of ScrPublicVideoChatConversation's layout: text, a
 * photo, an audio clip (the mic starts recording, stop sends it), and the edit or correction of a
 * swiped message. The overflow menu asks the learner for a review or a payment, or closes the chat.
 * While the input holds text the tutor is shown as typing.
 */
public class ScrLiveChatConversation extends BaseActivity implements EventListener {
    private LiveChat chat;
    private LearnerInfo learnerInfo;
    private ItemEventListener itemEventListener;
    private boolean keyboardVisible;
    private TextView title, typingText, correctionTitle, correctionMessage;
    private EditText messageInput;
    private View correctionContainer;
    private boolean typing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_public_video_chat_conversation);
        chat = LiveChatController.getInstance().getLiveChat();
        if (chat == null) {
            finish();
            return;
        }
        findViewById(R.id.llVideoSection).setVisibility(View.GONE);
        findViewById(R.id.tvChatInstruction).setVisibility(View.GONE);
        findViewById(R.id.ivAbOverFlowMenu).setVisibility(chat.isExpertActionAllowed() ? View.VISIBLE : View.GONE);
        findViewById(R.id.llMsgSend).setVisibility(chat.isSendMessageEnabled() ? View.VISIBLE : View.GONE);
        // send stands in the mic's place while there is text to send
        ((RelativeLayout.LayoutParams) findViewById(R.id.ivSend).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        for (int id : new int[]{R.id.ivAbBack, R.id.ivSend, R.id.ivMedia, R.id.ivCross, R.id.ivAbOverFlowMenu,
                R.id.ivMic, R.id.ivRecStopContainer}) {
            findViewById(id).setOnClickListener(this);
        }
        title = findViewById(R.id.tvTitle);
        typingText = findViewById(R.id.tvActiveTypingTutors);
        messageInput = findViewById(R.id.etChatMessage);
        messageInput.addTextChangedListener(new InputWatcher());
        correctionContainer = findViewById(R.id.rlBottomCorrectionParent);
        correctionTitle = findViewById(R.id.tvTitleCorrection);
        correctionMessage = findViewById(R.id.tvChatCorrectionMessage);
        updateToolbar();
        registerLayoutListener();
        EventManager.getInstance().getChannel(8).register(this, 1000);
        EventManager.getInstance().getChannel(19).register(this, 1000);
        LiveChatCommunicationController.getInstance().subscribeLearnerInfo(chat.getLearnerID());
        replaceFragment(new FrgLiveChatConversation(), R.id.flContainer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.getInstance().getChannel(8).unregister(this);
        EventManager.getInstance().getChannel(19).unregister(this);
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    public LearnerInfo getLearnerInfo() {
        return learnerInfo;
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    /**
     * The title and the line of tutors typing in this chat.
     */
    public void updateToolbar() {
        title.setText(LiveChatController.getInstance().getChatHeaderTitle(chat));
        String status = LiveChatController.getInstance().getTutorStatusText(this, chat);
        findViewById(R.id.rlActiveTypingChatContainer).setVisibility(StringUtils.isNullOrEmpty(status) ? View.GONE : View.VISIBLE);
        typingText.setText(status);
    }

    /**
     * Shows the swiped message above the input: the tutor's own message is edited, a learner's
     * message gets a correction. The conversation is read only when show is true.
     */
    public void showReplyBar(boolean show, String text, LiveChatConversation conversation, int position) {
        correctionContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            messageInput.setHint(R.string.send_message_hint);
            return;
        }
        correctionMessage.setText(text);
        correctionMessage.setTag(conversation);
        correctionTitle.setText(conversation.isMine() ? R.string.lbl_edit_mode : R.string.lbl_correction_mode);
        messageInput.setHint(conversation.isMine() ? R.string.edit_message_hint : R.string.msg_hint_add_correction);
        messageInput.setText(conversation.isMine() ? conversation.getText() : conversation.getCorrectedText());
        messageInput.setSelection(messageInput.getText().length());
        messageInput.requestFocus();
        showKeyboard();
        itemEventListener.onItemEvent(3, position);
    }

    private void registerLayoutListener() {
        final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            final Rect visibleRect = new Rect();

            @Override
            public void onGlobalLayout() {
                // The keyboard counts as open when it takes at least 148 dp of the window.
                int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148,
                        contentView.getResources().getDisplayMetrics());
                contentView.getWindowVisibleDisplayFrame(visibleRect);
                boolean visible = contentView.getRootView().getHeight() - visibleRect.height() >= threshold;
                if (visible == keyboardVisible || itemEventListener == null) return;
                keyboardVisible = visible;
                itemEventListener.onItemEvent(1, visible);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivAbBack) {
            onBackPressed();
        } else if (id == R.id.ivCross) {
            showReplyBar(false, null, null, 0);
            messageInput.setText("");
            itemEventListener.onItemEvent(10, null);
        } else if (id == R.id.ivMedia) {
            Intent intent = new Intent(this, ScrCameraPreview.class);
            intent.putExtra("EXTRA_IMAGE_PATH", StoragePaths.createMediaFilePath(StoragePaths.Category2.SENT, StoragePaths.MediaType.IMAGE));
            intent.putExtra("EXTRA_SHOW_CAPTION_SCREEN", true);
            startActivityForResult(intent, 102);
        } else if (id == R.id.ivSend) {
            String text = messageInput.getText().toString().trim();
            messageInput.setText("");
            if (StringUtils.isNullOrEmpty(text)) return;
            if (correctionContainer.getVisibility() == View.VISIBLE) {
                showReplyBar(false, null, null, 0);
                LiveChatConversation conversation = (LiveChatConversation) correctionMessage.getTag();
                if (conversation.isMine()) LiveChatConversationFactory.getInstance().markEdited(conversation, text);
                else LiveChatConversationFactory.getInstance().applyCorrection(conversation, text);
                LiveChatController.getInstance().sendConversation(true, conversation);
                itemEventListener.onItemEvent(10, null);
            } else {
                LiveChatConversationFactory.getInstance().createTextMessage(true, text, true);
            }
            LiveChatController.getInstance().setTyping(UserSession.getInstance().getCurrentUser().getDisplayName(), false);
        } else if (id == R.id.ivMic) {
            if (!PermissionManager.getInstance().hasAudioPermission(this)) {
                ActivityCompat.requestPermissions(this, PermissionManager.AUDIO_PERMISSIONS, 3);
                return;
            }
            itemEventListener.onItemEvent(4, null);
            LiveChatController.getInstance().syncSentAudio();
            setRecording(true);
        } else if (id == R.id.ivRecStopContainer) {
            String path = MediaUtils.getInstance().stopAudioRecording2();
            itemEventListener.onItemEvent(5, null);
            setRecording(false);
            if (StringUtils.isNotBlank(path)) {
                LiveChatConversationFactory.getInstance().createMediaMessage(true, path, getDuration(path), null, 2, true);
            }
        } else if (id == R.id.ivAbOverFlowMenu) {
            BottomSheetDialog actions = new BottomSheetDialog(this);
            actions.setContentView(R.layout.dlg_bs_live_chat_actions);
            for (int action : new int[]{R.id.btnRequestReview, R.id.btnRequestPayment, R.id.btnCloseChat}) {
                actions.findViewById(action).setTag(actions);
                actions.findViewById(action).setOnClickListener(this);
            }
            actions.show();
        } else if (id == R.id.btnRequestReview || id == R.id.btnRequestPayment) {
            dismissDialog((BottomSheetDialog) view.getTag());
            // 1 asks for a review, 2 for a payment, which the learner's app must be new enough for
            int action = id == R.id.btnRequestReview ? 1 : 2;
            if (LiveChatController.getInstance().isPaymentVersionSupported(action, learnerInfo == null ? 0 : learnerInfo.getAppVerCode())) {
                LiveChatConversationFactory.getInstance().createActionMessage(true, this, null, action, true);
            } else {
                UiUtils.showResToast(R.string.msg_learner_app_cannot_take_request, Toast.LENGTH_LONG);
            }
        } else if (id == R.id.btnCloseChat) {
            dismissDialog((BottomSheetDialog) view.getTag());
            LiveChatController.getInstance().closeLiveChatRemotely();
        } else {
            super.onClick(view);
        }
    }

    private void setRecording(boolean recording) {
        UiUtils.setVisibleOrGone(findViewById(R.id.rlMessageInput), !recording);
        UiUtils.setVisibleOrGone(findViewById(R.id.rlRecordingContainer), recording);
    }

    /**
     * The clip's length in ms from its metadata, or -1 when it can't be read.
     */
    private static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return -1;
        } finally {
            try { retriever.release(); } catch (java.io.IOException ignored) { }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102 && resultCode == RESULT_OK && data != null
                && StringUtils.isNotBlank(data.getStringExtra("EXTRA_IMAGE_PATH"))) {
            LiveChatConversationFactory.getInstance().createMediaMessage(true, data.getStringExtra("EXTRA_IMAGE_PATH"),
                    -1, data.getStringExtra("EXTRA_CAPTION"), 3, true);
        }
    }

    /**
     * 247 the learner's record; 246 the chat changed (its typing and active tutors); 242 it was
     * closed; 244 and 245 this tutor's close succeeded or failed.
     */
    @Override
    public int eventNotify(int eventId, Object data) {
        switch (eventId) {
            case 247:
                learnerInfo = (LearnerInfo) data;
                break;
            case 246:
                chat = (LiveChat) data;
                updateToolbar();
                break;
            case 242:
                UiUtils.showResToast(R.string.msg_chat_already_closed, Toast.LENGTH_SHORT);
                finish();
                break;
            case 244:
                LiveChatController.getInstance().closeLiveChat();
                finish();
                break;
            case 245:
                UiUtils.showResToast(R.string.msg_something_went_wrong_try_again, Toast.LENGTH_SHORT);
                break;
        }
        return 2;
    }

    /**
     * Shows send or the mic, and tells the chat whether this tutor is typing.
     */
    private class InputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            boolean hasText = StringUtils.isNotBlank(editable.toString());
            UiUtils.setVisibleOrGone(findViewById(R.id.ivSend), hasText);
            UiUtils.setVisibleOrGone(findViewById(R.id.llCameraMic), !hasText);
            if (hasText != typing) {
                typing = hasText;
                LiveChatController.getInstance().setTyping(UserSession.getInstance().getCurrentUser().getDisplayName(), typing);
            }
        }
    }
}
