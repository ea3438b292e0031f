package com.dordavia.sling.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.utils.ChatActionFactory;
import com.dordavia.sling.util.PermissionManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;

/**
 * Hosts ChatConversationFragment for one session and owns its input bar. From the chat list the
 * session comes in "session_id" and "isActive"; from a chat request it is the controller's current
 * session. A tutor can send items of the teaching collection and the typed text as feedback into an
 * active session. The mic records an audio message (a first click starts, a second sends) while the
 * microphone is allowed; a word selected for correction is corrected with the typed text.
 */
public class ScrChatConversation extends BaseActivity {
    public boolean keepScrollPosition;
    public int selectionStart, selectionEnd, selectedPosition = -1;
    public String selectedMessageText;
    public ChatConversation selectedConversation;
    private ItemEventListener itemEventListener;
    private long sessionId;
    private EditText messageInput;
    private View correctionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_chat_conversation);
        Bundle args = getIntent().getExtras();
        if (args == null || !args.containsKey("session_id")) {
            Session session = ChatController.getInstance().getSession();
            if (session == null) {
                finish();
                return;
            }
            args = new Bundle();
            args.putLong("session_id", session.getSessionId());
            args.putBoolean("isActive", session.isActive());
        }
        sessionId = args.getLong("session_id");
        boolean active = args.getBoolean("isActive");
        findViewById(R.id.llMsgSend).setVisibility(active ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivCamera).setVisibility(UtterApp.isDefaultUserType ? View.GONE : View.VISIBLE);
        findViewById(R.id.ivSendFeedback).setVisibility(UtterApp.isDefaultUserType ? View.GONE : View.VISIBLE);
        for (int id : new int[]{R.id.ivCamera, R.id.ivSend, R.id.ivSendFeedback, R.id.ivMic, R.id.ivSendCorrection}) {
            findViewById(id).setOnClickListener(this);
        }
        messageInput = findViewById(R.id.etChatMessage);
        correctionView = findViewById(R.id.llCorrection);
        ChatConversationFragment fragment = new ChatConversationFragment();
        fragment.setArguments(args);
        replaceFragment(fragment, R.id.flContainer);
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    /**
     * The learner is answering the tutor's feedback questions.
     */
    public boolean isFeedbackInProgress() {
        return ChatController.getInstance().getFirstFeedback() != null;
    }

    public void onWordSelected() {
        keepScrollPosition = true;
    }

    /**
     * Shows the word to correct above the input, which starts with the word.
     */
    public void showCorrectionView(boolean show, String word) {
        correctionView.setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tvCorrectionWord)).setText(word);
        messageInput.setText(show ? word : "");
        messageInput.setSelection(messageInput.getText().length());
        if (show) {
            messageInput.requestFocus();
            showKeyboard();
        }
    }

    public void prepareTranslation() {
        hideKeyboard();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivSend) {
            String text = messageInput.getText().toString().trim();
            if (StringUtils.isNullOrEmpty(text) || !ChatController.getInstance().isKeyboardAllowed()) return;
            messageInput.setText("");
            keepScrollPosition = false;
            Session session = ChatConversationManager.getInstance().getSession(sessionId);
            ChatActionFactory.getInstance().addTextMessage(sessionId, text, false, false,
                    ChatActionFactory.getFromId(session), ChatActionFactory.getToId(session));
            if (itemEventListener != null) itemEventListener.onItemEvent(R.id.ivSend, null);
        } else if (view.getId() == R.id.ivSendFeedback) {
            String text = messageInput.getText().toString().trim();
            if (StringUtils.isNullOrEmpty(text)) return;
            messageInput.setText("");
            Session session = ChatConversationManager.getInstance().getSession(sessionId);
            ChatActionFactory.getInstance().sendCommand(sessionId, 27, ChatActionFactory.getFromId(session), ChatActionFactory.getToId(session));
            ChatActionFactory.getInstance().addTextMessage(sessionId, text, false, true,
                    ChatActionFactory.getFromId(session), ChatActionFactory.getToId(session));
            if (itemEventListener != null) itemEventListener.onItemEvent(R.id.ivSendFeedback, null);
        } else if (view.getId() == R.id.ivSendCorrection) {
            String text = messageInput.getText().toString().trim();
            if (StringUtils.isNullOrEmpty(text) || selectedConversation == null) return;
            Session session = ChatConversationManager.getInstance().getSession(sessionId);
            ChatActionFactory.getInstance().sendCorrection(selectedConversation, selectionStart, selectionEnd, text,
                    ChatActionFactory.getFromId(session), ChatActionFactory.getToId(session));
            selectedConversation = null;
            selectedPosition = -1;
            showCorrectionView(false, null);
            hideKeyboard();
            if (itemEventListener != null) itemEventListener.onItemEvent(R.id.ivSendCorrection, null);
        } else if (view.getId() == R.id.ivMic) {
            if (!ChatController.getInstance().getMicEnabled()) return;
            if (!PermissionManager.getInstance().hasAudioPermission(this)) {
                ActivityCompat.requestPermissions(this, PermissionManager.AUDIO_PERMISSIONS, 3);
                return;
            }
            // 1: recording starts (playback stops), 2: the recorded message is sent
            if (!view.isSelected()) {
                MediaUtils.getInstance().startAudioRecording2(StoragePaths.createMediaFilePath(StoragePaths.Category2.SENT, StoragePaths.MediaType.AUDIO));
            } else {
                String path = MediaUtils.getInstance().stopAudioRecording2();
                Session session = ChatConversationManager.getInstance().getSession(sessionId);
                if (path != null) ChatActionFactory.getInstance().sendMedia(sessionId, path, null, 2,
                        ChatActionFactory.getFromId(session), ChatActionFactory.getToId(session));
            }
            view.setSelected(!view.isSelected());
            if (itemEventListener != null) itemEventListener.onItemEvent(R.id.ivMic, view.isSelected() ? 1 : 2);
        } else if (view.getId() == R.id.ivCamera) {
            Intent intent = new Intent(this, ScrCollection.class);
            intent.putExtra("fromChat", true);
            intent.putExtra("session_id", sessionId);
            startActivityForResult(intent, 1);
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A note chosen in the collection comes back as text and is sent like a typed message.
        if (requestCode == 1 && data != null) {
            messageInput.setText(data.getStringExtra("EXTRA_IS_TEXT"));
            onClick(findViewById(R.id.ivSend));
        } else if (requestCode == 1 && itemEventListener != null) itemEventListener.onItemEvent(R.id.ivCamera, null);
    }
}
