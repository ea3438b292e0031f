/*
 * Base class for the view logic of one chat message: a subclass is built per ChatConversation,
 * then bind attaches it to a row view whose tag must hold a ConversationViewHolder, and render2
 * sets the alignment, the feedback buttons and the delivery status icon. Subclasses implement
 * bindContent and can call bindText to fill a TextView, which adds long-press word selection and
 * correction highlighting. Selection state is not kept here but written into the
 * ScrChatConversation that serves as the bound context, and it is read back on later binds to
 * redraw the stored highlight. Thumbs clicks move the conversation's correct/incorrect status
 * through a fixed table and resend it through ChatController.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Conversation;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.utils.ChatActionFactory;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.logging.AppLogger;

import java.util.ArrayList;

public abstract class ChatBubble {

    protected ChatConversation conversation;
    /**
     * Computed once in the constructor from the chat-from value and the user type, and not
     * recomputed on bind.
     */
    protected boolean fromUser = false;
    protected boolean selectable;
    protected int position;
    /**
     * Parsed from the CHAT_BUBBLE_FONT_SIZE setting, defaulting to 16; a non-numeric stored value
     * makes the constructor throw NumberFormatException.
     */
    protected float fontSize;
    protected Context context;
    protected View view;
    /**
     * Set in bind from the view's tag; every render helper dereferences it, so none of them may
     * run before bind.
     */
    private ConversationViewHolder holder;

    public ChatBubble(ChatConversation conversation) {
        this.conversation = conversation;
        this.fromUser = isFromCurrentUser();
        this.fontSize = Float.parseFloat(SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", "16"));

    }

    /**
     * Stores the row's context and position, then renders at once; the context is later cast to
     * ScrChatConversation and Activity, so it must be that screen.
     */
    protected void bind(View view, Context context, int position, boolean selectable) {
        this.view = view;
        this.context = context;
        this.position = position;
        this.selectable = selectable;
        // The view's tag must already hold a ConversationViewHolder, or this cast throws.
        holder = (ConversationViewHolder) view.getTag();
        render2();
    }

    protected abstract void bindContent();

    protected void updateMessageStatus() {
        // type 5 is a date row
        if (conversation.getType() == 5) {
            return;
        }
        if (fromUser) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            // Only statuses 0, 1 and 3 map to an icon; any other status leaves iconResource at -1.
            int iconResource = -1;
            switch (conversation.getStatus()) {
                case 0:
                    iconResource = R.drawable.message_sending;
                    break;
                case 1:
                    iconResource = R.drawable.message_sent;
                    break;
                case 3:
                    iconResource = R.drawable.message_delivered;
                    break;
            }
            holder.statusIcon.setImageResource(iconResource);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }
    }

    public void render2() {
        // Date rows skip gravity, feedback and status setup altogether.
        if (conversation.getType() == 5) {
            return;
        }
        applyBubbleGravity();
        setupFeedbackButtons();
        updateMessageStatus();
    }

    /**
     * A null view is ignored, so holders whose lookup found no view pass through without error.
     */
    protected void setViewVisible(View view, boolean visible) {
        if (view != null) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every feedback view and listener is reset first, so a recycled row never keeps the previous
     * message's buttons. The buttons then appear only for default-type users on selectable
     * messages whose chat-from value is 2.
     */
    protected void setupFeedbackButtons() {
        setViewVisible(holder.thumbsUpIcon, false);
        setViewVisible(holder.thumbsDownIcon, false);
        setViewVisible(holder.praiseLayout, false);
        setViewVisible(holder.thumbsSection, false);
        holder.thumbsUpIcon.setOnClickListener(null);
        holder.thumbsDownIcon.setOnClickListener(null);
        if (UtterApp.isDefaultUserType && conversation.getChatFrom() == 2 && selectable) {
            holder.thumbsSection.setVisibility(View.VISIBLE);
            // The status picks the icons: 3 and 5 show both selectors, 4 only a thumbs-down with
            // the wrong mark, 2 only a thumbs-up with the correct mark, and 1 a smiley with a
            // thumbs-down. Any other value leaves both icons hidden while the section stays
            // visible.
            switch (conversation.getCorrectIncorrectStatus()) {
                case 3:
                case 5:
                    setViewVisible(holder.thumbsUpIcon, true);
                    holder.thumbsUpIcon.setImageResource(R.drawable.thumbs_up_selector);
                    setViewVisible(holder.thumbsDownIcon, true);
                    holder.thumbsDownIcon.setImageResource(R.drawable.thumbs_down_selector);
                    break;
                case 4:
                    setViewVisible(holder.thumbsDownIcon, true);
                    holder.thumbsDownIcon.setImageResource(R.drawable.chat_wrong);
                    break;
                case 2:
                    setViewVisible(holder.thumbsUpIcon, true);
                    holder.thumbsUpIcon.setImageResource(R.drawable.chat_correct);
                    break;
                case 1: {
                    setViewVisible(holder.thumbsUpIcon, true);
                    setViewVisible(holder.thumbsDownIcon, true);
                    holder.thumbsUpIcon.setImageResource(R.drawable.btn_smiley_selector);
                    holder.thumbsDownIcon.setImageResource(R.drawable.thumbs_down_selector);
                    break;
                }
                default:
                    break;
            }
            // One listener serves both icons and tells them apart by view id.
            ThumbsClickListener listener = new ThumbsClickListener();
            holder.thumbsUpIcon.setOnClickListener(listener);
            holder.thumbsDownIcon.setOnClickListener(listener);
        }
    }

    private boolean isFromCurrentUser() {
        // The two user types read the chat-from field the opposite way: default users own messages
        // with value 1, and other users own those with value 2.
        return (UtterApp.isDefaultUserType && conversation.getChatFrom() == 1)
                || (!UtterApp.isDefaultUserType && conversation.getChatFrom() == 2);
    }

    private void applyBubbleGravity() {
        // Own messages align right and others left, for both the bubble and the timestamp.
        if (fromUser) {
            holder.conversationLayout.setGravity(Gravity.RIGHT);
            holder.dateTimeText.setGravity(Gravity.RIGHT);
        } else {
            holder.conversationLayout.setGravity(Gravity.LEFT);
            holder.dateTimeText.setGravity(Gravity.LEFT);
        }
    }

    protected void bindText(TextView textView) {
        final String text = conversation.getText();
        // Null or empty text hides the view. Otherwise only others' messages on selectable rows
        // get selection handling, own or unselectable messages are made unselectable, and
        // corrections are highlighted in both cases.
        if (!StringUtils.isNullOrEmpty(text)) {
            setViewVisible(textView, true);
            textView.setText(text);
            if (!fromUser && selectable) {
                textView.setTextIsSelectable(true);
                setupTextSelection(textView);
            } else {
                textView.setTextIsSelectable(false);
            }

            highlightCorrections(textView);

        } else {
            setViewVisible(textView, false);
        }
    }

    private void setupTextSelection(TextView textView) {
        // From API 23 the action mode starts with an emptied menu, so the selection stays visible.
        // Below that, the callback returns false from onCreateActionMode, which cancels the action
        // mode.
        if (Build.VERSION.SDK_INT >= 23) {
            AppLogger.log(Log.DEBUG, "Bubble", "API LEVEL >= 23");
            // Keep the selection but show no action menu
            textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        } else {
            AppLogger.log(Log.DEBUG, "Bubble", "API LEVEL <= 23");
            textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }

        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // While feedback is in progress, default-type users get a toast and the long press
                // is consumed, so no selection starts.
                if (UtterApp.isDefaultUserType && ((ScrChatConversation)context).isFeedbackInProgress()) {
                    UiUtils.showToast(UtterApp.appContext.getString(R.string.msg_no_correction_during_feedback), Toast.LENGTH_SHORT);
                    return true;
                }
                final TextView textView = (TextView) view;
                // Wait for the selection to settle before reading it
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int startIndex = textView.getSelectionStart();
                        int endIndex = textView.getSelectionEnd();

                        AppLogger.log(Log.DEBUG, "Bubble", "onLongClick : startIndex : " + startIndex + " | endIndex : " + endIndex);
                        // An empty or reversed selection is ignored.
                        if (endIndex - startIndex <= 0) return;
                        String strSelected = textView.getText().toString().substring(startIndex, endIndex);

                        AppLogger.log(Log.DEBUG, "Bubble", "onLongClick : Word : " + strSelected);

                        // Trims the selection to its first word: selecting "good day" gives
                        // spaceIndex 4, so endIndex drops by 8 - 4 = 4 and only "good" remains.
                        int spaceIndex = strSelected.indexOf(" ");
                        if (spaceIndex != -1) {
                            endIndex -= (strSelected.length() - spaceIndex);
                            strSelected = textView.getText().toString().substring(startIndex, endIndex);
                        }

                        // A selection that starts with a space trims to nothing, for example "
                        // day" gives spaceIndex 0, and is dropped here.
                        if (StringUtils.isNullOrEmpty(strSelected)) return;

                        ScrChatConversation scrChat = (ScrChatConversation) context;
                        TextHighlighter textHighlighter = new TextHighlighter((ScrChatConversation) context);
                        textHighlighter.highlightSelection(textView, startIndex, endIndex);

                        // Indices, full text, conversation and row position are stored on the
                        // screen before onWordSelected runs, so that call and later binds can read
                        // them.
                        scrChat.selectionStart = startIndex;
                        scrChat.selectionEnd = endIndex;
                        scrChat.selectedMessageText = textView.getText().toString();

                        scrChat.selectedConversation = conversation;
                        scrChat.selectedPosition = position;

                        scrChat.onWordSelected();

                        // Default-type users open the correction view; other users prepare a
                        // translation, log the lowercased word and get the permanent translation
                        // background.
                        if (UtterApp.isDefaultUserType) {
                            scrChat.showCorrectionView(true, strSelected);
                            textHighlighter.highlightSelection(textView, startIndex, endIndex);
                        } else {
                            scrChat.prepareTranslation();
                            ChatController.getInstance().logEvent(strSelected.toLowerCase());
                            textHighlighter.highlightSelection(textView, startIndex, endIndex, scrChat.getResources().getColor(R.color.chat_translation_word_permanent_bg));
                        }
                    }
                }, 10);
                // Returning false lets the TextView's own long-press handling run and make the
                // selection that the delayed task reads.
                return false;
            }
        });

        //Applying stored highlight.
        ScrChatConversation scrChat = (ScrChatConversation) context;
        // When the row at the stored position is bound again, the saved highlight is redrawn, with
        // the translation colour for non-default users.
        if (position == scrChat.selectedPosition) {
            TextHighlighter textHighlighter = new TextHighlighter((ScrChatConversation)context);
            if (!UtterApp.isDefaultUserType) {
                textHighlighter.highlightSelection(textView, scrChat.selectionStart, scrChat.selectionEnd, scrChat.getResources().getColor(R.color.chat_translation_word_permanent_bg));
            } else {
                textHighlighter.highlightSelection(textView, scrChat.selectionStart, scrChat.selectionEnd);
            }
        }
    }

    private void highlightCorrections(TextView textView) {
        // Nothing is highlighted unless an updated conversation with at least one word exists.
        Conversation conversation = this.conversation.getUpdatedConversation();
        if (conversation == null) return;
        Conversation.Sentence sentence = conversation.getSentence();

        if (sentence == null || sentence.getWords() == null || sentence.getWords().isEmpty()) return;

        TextHighlighter textHighlighter = new TextHighlighter((Activity) context);

        ArrayList<SelectedTextIndices> inCorrects = new ArrayList<>();
        ArrayList<SelectedTextIndices> corrects = new ArrayList<>();
        // Each word contributes its incorrect and correct index ranges; the sentence's translation
        // ranges are gathered separately and passed along with the dark_green colour.
        for (Conversation.Word word : sentence.getWords()) {
            inCorrects.add(word.getCorrection().getInCorrect());
            corrects.add(word.getCorrection().getCorrect());
        }

        ArrayList<SelectedTextIndices> translations = new ArrayList<>();
        for (Conversation.Translation translation : sentence.getTranslation()) {
            translations.add(translation.getSelectedTextIndices());
        }

        textHighlighter.applyHighlights(textView, inCorrects, corrects, translations, context.getResources().getColor(R.color.dark_green));
    }

    /**
     * Both buttons follow the same steps: update the status, reset the send status to 0, refill
     * the sender and receiver ids from the conversation's session, and resend the conversation.
     */
    class ThumbsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivThumbsUp:
                    advanceCorrectionStatus();
                    conversation.setStatus(0);
                    Session session = ChatConversationManager.getInstance().getSession(conversation.getSessionId());
                    conversation.setFromId(ChatActionFactory.getFromId(session));
                    conversation.setToId(ChatActionFactory.getToId(session));
                    ChatController.getInstance().sendConversation(conversation, false);
                    ServiceInvoker.invokeService(1, 1, null);
                    break;
                case R.id.ivThumbsDown:
                    revertCorrectionStatus();
                    conversation.setStatus(0);
                    session = ChatConversationManager.getInstance().getSession(conversation.getSessionId());
                    conversation.setFromId(ChatActionFactory.getFromId(session));
                    conversation.setToId(ChatActionFactory.getToId(session));
                    ChatController.getInstance().sendConversation(conversation, false);
                    ServiceInvoker.invokeService(1, 1, null);
                    break;
            }
        }

        // 1 ==> 4, 2 ==> 5, 3 ==> 1, 5 ==> 1
        private void advanceCorrectionStatus() {
            // Status 4 has no entry, so -1 stays and a thumbs-up on it leaves the status unchanged
            // before the resend.
            int nextStatus = -1;
            switch (conversation.getCorrectIncorrectStatus()) {
                case 5:
                    nextStatus = 1;
                    break;
                case 1:
                    nextStatus = 4;
                    break;
                case 3:
                    nextStatus = 1;
                    break;
                case 2:
                    nextStatus = 5;
                    break;
            }
            if (nextStatus != -1) {
                conversation.setCorrectIncorrectStatus(nextStatus);
            }
        }

        // 1 ==> 5, 3 ==> 2, 4 ==> 1, 5 ==> 2
        private void revertCorrectionStatus() {
            // Status 2 has no entry, so a thumbs-down on it leaves the status unchanged before the
            // resend.
            int revertedStatus = -1;
            switch (conversation.getCorrectIncorrectStatus()) {
                case 5:
                    revertedStatus = 2;
                    break;
                case 1:
                    revertedStatus = 5;
                    break;
                case 3:
                    revertedStatus = 2;
                    break;
                case 4:
                    revertedStatus = 1;
                    break;
            }
            if (revertedStatus != -1) {
                conversation.setCorrectIncorrectStatus(revertedStatus);
            }
        }
    }
}
