/*
 * Renders one live-chat message into a BubbleViewHolder and wires the expert actions on it. render
 * stores the context, list position, holder and active-chat flag in fields, then populateViews
 * fills the text, time, praise icon, sender name and alignment, so every later step reads that
 * shared state and render must run before any of them. When a message carries a correction or a
 * suggestion, a second panel is shown and the original words are highlighted against the corrected
 * ones. A tap on the bubble opens a popup whose buttons mark the message correct or incorrect,
 * praise it, copy it or turn off word correction; each change is written through
 * LiveChatConversationFactory and sent with LiveChatController.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.storage.chat.LiveChatConversationFactory;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.livechat.LearnerInfo;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.ui.ItemEventListener;
import com.dordavia.sling.ui.livechat.ScrLiveChatConversation;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.ui.ConfirmationDialog;

import java.util.ArrayList;

/**
 * Subclasses supply setBackground and may override setText, setOutgoingMessageStatus,
 * setBubbleActions and isConversationPraised.
 */
public abstract class Bubble {

    private final static String TAG = "Bubble";
    /**
     * Request code given to the disable-word-correction confirmation dialog; BubbleClickListener
     * compares a positive button's tag with it before acting.
     */
    public static final int DLG_CNF_REQ_WORD_CORRECTION = 1101;
    protected Context context;
    /**
     * Read once per bubble from settings, with "16" as the default; a stored value that is not a
     * number makes Float.parseFloat throw during construction.
     */
    protected float mTextSize = Float.parseFloat(SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", "16"));
    public LiveChatConversation conversation;
    /**
     * Set on each render and copied into the conversation with setPos.
     */
    public int positionInList;
    public ItemEventListener fragmentListener;
    protected LiveChat chat;
    /**
     * Replaced on every render, so listeners and posted runnables created earlier read whichever
     * holder was bound last.
     */
    private BubbleViewHolder holder;
    /**
     * Kept as a field so the dialog's positive-button click, handled by the same listener class,
     * can dismiss it.
     */
    private ConfirmationDialog dlgCnfDisableWordCorrection;
    /**
     * Used by isWordCorrectionEnabled: only inactive chats are subject to the timestamp cutoff.
     */
    protected boolean isActiveChat;

    public Bubble(LiveChatConversation conversation, LiveChat chat, ItemEventListener mListener) {
        super();
        this.chat = chat;
        this.conversation = conversation;
        fragmentListener = mListener;
    }

    protected abstract void setBackground();

    /**
     * Must be called before any other rendering method, because they all read context and holder
     * from the fields set here.
     */
    public void render(Context context, BubbleViewHolder holder, int positionInList, boolean isActiveChat) {
        this.context = context;
        this.positionInList = positionInList;
        conversation.setPos(this.positionInList);

        this.holder = holder;
        this.isActiveChat = isActiveChat;

        populateViews();
    }

    public void populateViews() {

        // Returns before touching any view, so a holder reused for a type 6 message keeps whatever
        // the previous bind left in it.
        if (conversation.getType() == 6) {
            return;
        }

        setText();
        setTime();
        setPraised();
        setSenderName();
        alignBubble();
        setBubbleActions();
        setOutgoingMessageStatus();

        // Own messages get no top margin and others get 5 dp; the holder's own params object is
        // changed in place.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.llConversation.getLayoutParams();
        int topMargin = isMine() ? 0 : (int) UiUtils.dpToPx(context, 5);
        params.setMargins(0, topMargin, 0, 0);
    }

    protected void setText() {
        // Null or empty text hides the whole text container and skips the correction panel
        // entirely.
        if (!StringUtils.isNullOrEmpty(conversation.getText())) {
            UiUtils.setVisibleOrGone(holder.rlTextContainer, true);
            holder.tvText.setText(conversation.getText(), TextView.BufferType.SPANNABLE);
            handleSuggestionAndCorrection();
        } else {
            UiUtils.setVisibleOrGone(holder.rlTextContainer, false);
        }
    }

    /**
     * Empty here; subclasses may override it to fill the status view.
     */
    protected void setOutgoingMessageStatus() {

    }

    private void handleSuggestionAndCorrection() {
        // Layouts without the separator or the correction bubble skip all correction handling.
        if(isCorrectionNotSupported()) return;

        holder.vCorrectedTextSeparator.setBackground(context.getResources().getDrawable(getCorrectedTextSeparatorRes()));

        // A non-blank corrected text wins: a suggestion is shown only when there is no correction
        // and the suggestion is not the "101_Denied" marker that a reject writes.
        boolean isCorrectedText = StringUtils.isNotBlank(conversation.getCorrectedText());
        boolean isSuggestedText = (StringUtils.isNotBlank(conversation.getSuggestedText()) && (!conversation.getSuggestedText().equals("101_Denied")) && !isCorrectedText);

        RelativeLayout.LayoutParams layoutParamsCorrectedText = (RelativeLayout.LayoutParams) holder.vCorrectedTextSeparator.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsSuggestedText = (RelativeLayout.LayoutParams) holder.vCorrectedSuggestionTextSeparator.getLayoutParams();
        // Clears rules left by a previous bind of this holder before the panel is set up again.
        layoutParamsCorrectedText.removeRule(RelativeLayout.ALIGN_RIGHT);
        layoutParamsSuggestedText.removeRule(RelativeLayout.ALIGN_RIGHT);

        if (isCorrectedText || isSuggestedText) {

            holder.llCorrectedTextBubble.setVisibility(View.VISIBLE);
            holder.vCorrectedTextSeparator.setVisibility(View.VISIBLE);

            holder.rlCorrectedTextSuggestionBubble.setVisibility(isSuggestedText ? View.VISIBLE : View.GONE);
            holder.vCorrectedSuggestionTextSeparator.setVisibility(isSuggestedText ? View.VISIBLE : View.GONE);

            handleCorrectionTitleAndName(conversation.getCbu(), isSuggestedText, conversation.isAutoCorrected());
            // Suggestions use the primary color; corrections use a color chosen from the
            // correct/incorrect status.
            int colorRes = isSuggestedText ? R.color.primary : getCorrectedTextRes();
            holder.tvCorrectSuggestTitle.setTextColor(context.getResources().getColor(colorRes));
            holder.tvCorrectedBy.setTextColor(context.getResources().getColor(colorRes));
            holder.tvCorrectedText.setText(isSuggestedText ? conversation.getSuggestedText() : conversation.getCorrectedText());

            // Accept and reject act only on suggestions; while a correction is shown, their
            // listeners are cleared.
            holder.ivRejectCorrection.setOnClickListener(!isSuggestedText ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rejecting stores the marker, so the suggestion is hidden on the next render,
                    // and sends the change.
                    conversation.setSuggestedText("101_Denied");
                    LiveChatController.getInstance().sendConversation(chat.isPrivate(), conversation);
                }
            });
            holder.ivAcceptCorrection.setOnClickListener(!isSuggestedText ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting moves the suggestion into the corrected text and clears it, so the
                    // next render shows it as a correction.
                    conversation.setCorrectedText(conversation.getSuggestedText());
                    conversation.setSuggestedText(null);
                    LiveChatController.getInstance().sendConversation(chat.isPrivate(), conversation);
                }
            });

            // Posted so it runs after layout, when the measured widths of the original text, the
            // correction and its title are known; the separator then takes the width MathUtils
            // derives from those three.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    int textWidth = holder.tvText.getMeasuredWidth();
                    int correctionWidth = holder.tvCorrectedText.getMeasuredWidth();
                    int correctionTitleWidth = holder.llCorrectionTitleContainer.getMeasuredWidth();
                    int actualSeparatorWidth = MathUtils.calculateCorrectedWidth(textWidth, correctionWidth, correctionTitleWidth);
                    layoutParamsCorrectedText.width = actualSeparatorWidth;

                    holder.vCorrectedTextSeparator.setLayoutParams(layoutParamsCorrectedText);
                    holder.itemView.requestLayout();
                }
            });
        } else {
            holder.llCorrectedTextBubble.setVisibility(View.GONE);
            holder.vCorrectedTextSeparator.setVisibility(View.GONE);

            holder.rlCorrectedTextSuggestionBubble.setVisibility(View.GONE);
            holder.vCorrectedSuggestionTextSeparator.setVisibility(View.GONE);

            holder.ivRejectCorrection.setOnClickListener(null);
            holder.ivAcceptCorrection.setOnClickListener(null);
        }

        // Runs in both branches; with no correction it only resets both texts to black.
        setCorrectionForegroundColors(isCorrectedText);

    }

    private void setCorrectionForegroundColors(boolean isCorrectedText) {
        holder.tvText.setTextColor(context.getResources().getColor(R.color.black));
        holder.tvCorrectedText.setTextColor(context.getResources().getColor(R.color.black));

        String originalText = holder.tvText.getText().toString();
        String correctedText = holder.tvCorrectedText.getText().toString();
        if (isCorrectedText && isWordCorrectionEnabled(originalText)) {
            try {
                // Casts context to Activity, so render must be given an Activity context.
                TextHighlighter textHighlighter = new TextHighlighter((Activity) context);
                StringBuffer newCorrectedText = new StringBuffer();
                ArrayList<SelectedTextIndices> greenIndices = new ArrayList<>();
                ArrayList<SelectedTextIndices> redIndices = new ArrayList<>();

                ArrayList<ArrayMap<String, Object>> wordWithStatus = LiveChatController.getInstance().diffWords(originalText, correctedText);
                int startIndex = 0;

                for (int i = 0; i < wordWithStatus.size(); i++) {
                    String word = (String) wordWithStatus.get(i).get("KEY_WORD");
                    newCorrectedText.append(word).append(" ");
                    int wordType = (int) wordWithStatus.get(i).get("KEY_STATE");
                    if (wordType == 1) {
                        greenIndices.add(new SelectedTextIndices(startIndex, word.length() + startIndex));

                    } else if (wordType == 2) {
                        redIndices.add(new SelectedTextIndices(startIndex, word.length() + startIndex));
                    }
                    startIndex += word.length() + 1;
                }

                // If every word is blank, the text set by setText stays and nothing is
                // highlighted.
                if (StringUtils.isNotBlank(newCorrectedText.toString().trim())) {
                    holder.tvText.setText(newCorrectedText.toString().trim(), TextView.BufferType.SPANNABLE);
                    textHighlighter.highlight(holder.tvText, redIndices, greenIndices);
                }

            } catch (Exception e) {
                AppLogger.log(Log.ERROR, TAG, "setCorrectionForegroundColors exception :" + e.getMessage());
                holder.tvText.setText(conversation.getText(), TextView.BufferType.SPANNABLE);
                holder.tvText.setTextColor(context.getResources().getColor(R.color.black));
                holder.tvCorrectedText.setTextColor(context.getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Title precedence is suggestion, then auto-correction, then a named corrector, else the
     * feedback label. The "by" line appears only for a named manual correction and reads "by you"
     * when the corrector equals the signed-in user's email.
     */
    private void handleCorrectionTitleAndName(String correctedBy, boolean isSuggestion, boolean isAutoCorrected) {
        String correctionTitle = context.getResources().getString(R.string.lbl_feedback);
        if (isSuggestion) correctionTitle = context.getResources().getString(R.string.lbl_suggested_correction);
        else if (isAutoCorrected)
            correctionTitle = context.getResources().getString(R.string.lbl_auto_corrected_correction);
        else if (StringUtils.isNotBlank(correctedBy))
            correctionTitle = context.getResources().getString(R.string.lbl_corrected);


        holder.tvCorrectSuggestTitle.setText(correctionTitle);
        if (StringUtils.isNotBlank(correctedBy) && !isSuggestion && !isAutoCorrected) {
            holder.tvCorrectedBy.setVisibility(View.VISIBLE);

            String newCorrectedBy;

            if (correctedBy.equals(UserSession.getInstance().getEmail())) {
                newCorrectedBy = context.getString(R.string.lbl_by_you);
            } else {
                newCorrectedBy = context.getString(R.string.lbl_by) + correctedBy;
            }
            holder.tvCorrectedBy.setText(newCorrectedBy);
        } else {
            holder.tvCorrectedBy.setVisibility(View.GONE);
        }
    }

    protected void setBubbleActions() {
        View.OnClickListener itemOnClickListener;
        final View llBubble = holder.itemView.findViewById(R.id.rlBubble);

        // The menu is offered only when the chat allows expert actions and the message is neither
        // the user's own nor of type 6 or 8; otherwise any earlier listener is removed.
        if (chat.isExpertActionAllowed() && conversation.getChatFrom() != 1
                && conversation.getType() != 6
                && conversation.getType() != 8) {
            itemOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View anchorView) {
                    // Popup origin: the anchor's screen x plus its width minus 120 dp, kept at
                    // least 16 dp from the left, and 53 dp above the anchor's top. Example at
                    // density 1: an anchor at x 100 px with width 300 px gives 280 px; at x −250
                    // px the result is −70, which is clamped to 16.
                    int actualX;
                    int actualY;
                    int location[] = new int[2];
                    anchorView.getLocationOnScreen(location);
                    float actualPopupYOffset = UiUtils.dpToPx(context, 53);
                    float actualPopupXOffset = UiUtils.dpToPx(context, 120);
                    float actualXOffset = anchorView.getWidth() - actualPopupXOffset;

                    actualX = (int) (location[0] + actualXOffset);
                    if (actualX < UiUtils.dpToPx(context, 16)) {
                        actualX = (int) (UiUtils.dpToPx(context, 16));
                    }

                    actualY = (int) (location[1] - actualPopupYOffset);
                    // A focusable full-screen window holding an empty view is shown under the
                    // menu; dismissing the menu also dismisses it.
                    View backgroundView = new View(context);
                    final PopupWindow chatActionsPopupBgWindow = new PopupWindow(backgroundView,
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
                    View layout = ((Activity) context).getLayoutInflater().inflate(
                            R.layout.bubble_actions_menu,
                            null);
                    final PopupWindow chatActionsPopupWindow = new PopupWindow(layout,
                            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                    chatActionsPopupWindow.setOutsideTouchable(true);
                    chatActionsPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

                    chatActionsPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                            chatActionsPopupBgWindow.dismiss();
                        }
                    });

                    layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            chatActionsPopupWindow.dismiss();

                        }
                    });

                    // Each button's tag holds the menu popup, which tells BubbleClickListener that
                    // the click came from this menu and lets it dismiss the menu.
                    BubbleClickListener bubbleClickListener = new BubbleClickListener();

                    ImageView ivCorrect = (ImageView) layout.findViewById(R.id.ivCorrect);
                    ivCorrect.setOnClickListener(bubbleClickListener);
                    ivCorrect.setTag(chatActionsPopupWindow);

                    ImageView ivInCorrect = (ImageView) layout.findViewById(R.id.ivInCorrect);
                    ivInCorrect.setOnClickListener(bubbleClickListener);
                    ivInCorrect.setTag(chatActionsPopupWindow);

                    ImageView ivPraise = (ImageView) layout.findViewById(R.id.ivPraise);
                    ivPraise.setOnClickListener(bubbleClickListener);
                    ivPraise.setTag(chatActionsPopupWindow);
                    ivPraise.setImageResource(conversation.getPraised() == 0 ? R.drawable.ic_bubble_actions_thumbsup_inactive : R.drawable.ic_bubble_actions_thumbsup_active);

                    ImageView ivCopy = (ImageView) layout.findViewById(R.id.ivCopy);
                    if (holder.tvText != null) {
                        ivCopy.setTag(chatActionsPopupWindow);
                        ivCopy.setOnClickListener(bubbleClickListener);
                    } else {
                        ivCopy.setVisibility(View.INVISIBLE);
                    }

                    ImageView ivEdit = (ImageView) layout.findViewById(R.id.ivRemoveCorrection);
                    // The remove-correction button stays hidden, with no listener, when word
                    // correction is already off for this message or is not allowed for its text.
                    if (conversation.isWordCorrectionDisabled() || !isWordCorrectionEnabled(conversation.getText())) {
                        ivEdit.setVisibility(View.INVISIBLE);
                    } else {
                        ivEdit.setVisibility(View.VISIBLE);
                        ivEdit.setTag(chatActionsPopupWindow);
                        ivEdit.setOnClickListener(bubbleClickListener);
                    }

                    // Status 3 and unknown statuses keep the icons from the layout.
                    switch (conversation.getCorrectIncorrectStatus()) {
                        case 1:
                            ivCorrect.setImageResource(R.drawable.ic_bubble_actions_correct_active);
                            ivInCorrect.setImageResource(R.drawable.ic_bubble_actions_incorrect_inactive);
                            break;
                        case 2:
                            ivCorrect.setImageResource(R.drawable.ic_bubble_actions_correct_inactive);
                            ivInCorrect.setImageResource(R.drawable.ic_bubble_actions_incorrect_active);
                            break;
                        case 3:
                            break;
                    }

                    // The background window is shown before the menu, at the same origin.
                    chatActionsPopupBgWindow.showAtLocation(backgroundView, Gravity.NO_GRAVITY,
                            actualX,
                            actualY);

                    chatActionsPopupWindow.showAtLocation(layout, Gravity.NO_GRAVITY, actualX,
                            actualY);
                    // Hands the open menu to the fragment with event code 11.
                    fragmentListener.onItemEvent(11, chatActionsPopupWindow);
                }
            };

            llBubble.setOnClickListener(itemOnClickListener);
        } else {
            llBubble.setOnClickListener(null);
        }
    }

    private void setTime() {
        // A creation timestamp of zero or less hides the time.
        if (conversation.getCreationTS() > 0) {
            UiUtils.setVisibleOrGone(holder.tvTime, true);
            holder.tvTime.setText(LiveChatController.getInstance().formatTime(context, conversation.getCreationTS()));
        } else {
            UiUtils.setVisibleOrGone(holder.tvTime, false);
        }
    }

    private void setPraised() {
        // The praise icon is never shown on own messages or on types 6 and 8.
        if (conversation.getChatFrom() == 1
                || conversation.getType() == 6
                || conversation.getType() == 8) {
            UiUtils.setVisibleOrGone(holder.ivPraise, false);
        } else {
            UiUtils.setVisibleOrGone(holder.ivPraise, isConversationPraised());
        }
    }

    protected boolean isConversationPraised() {
        return conversation.getPraised() > 0;
    }

    private void setSenderName() {
        // Own messages show the sender display name; other messages hide it, and in non-private
        // chats show the fdn value only when it is non-blank.
        if (isMine()) {
            holder.tvSenderName.setVisibility(View.VISIBLE);
            String myName = conversation.getSenderDisplayName();
            holder.tvSenderName.setText(myName);
        } else {
            holder.tvSenderName.setVisibility(View.GONE);
            if (!chat.isPrivate()) {
                String fdn = conversation.getFdn();
                UiUtils.setTextVisibility(holder.tvSenderName, StringUtils.isNotBlank(fdn), fdn);
            }
        }
    }

    public boolean isMine() {
        return conversation.getChatFrom() == 1;
    }

    /**
     * Removes both side rules before adding one, since a reused holder may still carry the
     * opposite alignment. Own messages go right, with the time aligned to the bubble's right edge;
     * others go left, with an 8 dp time indent.
     */
    private void alignBubble() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.tvTime.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_RIGHT);
        layoutParams.removeRule(RelativeLayout.ALIGN_LEFT);
        RelativeLayout.LayoutParams lpConversation = (RelativeLayout.LayoutParams) holder.rlBubble.getLayoutParams();
        lpConversation.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpConversation.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (isMine()) {
            holder.llConversation.setGravity(Gravity.RIGHT);
            lpConversation.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.rlBubble.setLayoutParams(lpConversation);

            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rlBubble);
            layoutParams.leftMargin = 0;
            holder.tvTime.setGravity(Gravity.RIGHT);

        } else {
            holder.llConversation.setGravity(Gravity.LEFT);
            lpConversation.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.rlBubble.setLayoutParams(lpConversation);

            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.rlBubble);
            layoutParams.leftMargin = (int) UiUtils.dpToPx(context, 8);
            holder.tvTime.setGravity(Gravity.LEFT);
        }
        // A praised message pushes the time down by 3 dp.
        layoutParams.topMargin = isConversationPraised() ? (int) UiUtils.dpToPx(context, 3) : 0;
        holder.tvTime.setLayoutParams(layoutParams);
    }

    /**
     * True when the layout lacks the correction separator or the correction bubble, which
     * findViewById reports as null.
     */
    public boolean isCorrectionNotSupported() {
        return (holder.vCorrectedTextSeparator == null || holder.llCorrectedTextBubble==null);

    }

    /**
     * Unknown statuses fall back to neutral, the same as status 3.
     */
    private int getCorrectedTextSeparatorRes() {
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1:
                return R.color.corrected_text_separator_correct;
            case 2:
                return R.color.corrected_text_separator_incorrect;
            case 3:
                return R.color.corrected_text_separator_neutral;
            default:
                return R.color.corrected_text_separator_neutral;
        }
    }

    private int getCorrectedTextRes() {
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1:
                return R.color.corrected_text_correct;
            case 2:
                return R.color.corrected_text_incorrect;
            case 3:
                return R.color.corrected_text_neutral;
            default:
                return R.color.corrected_text_neutral;
        }
    }

    /**
     * Handles popup-button clicks, recognised by a PopupWindow tag, and clicks from the
     * confirmation dialog it is passed to, whose views carry a different tag.
     */
    class BubbleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof PopupWindow) {
                int correctIncorrectStatus = conversation.getCorrectIncorrectStatus();
                PopupWindow popupWindow = (PopupWindow) v.getTag();
                switch (v.getId()) {
                    case R.id.ivCorrect:
                        // The correct button toggles: status 1 becomes 3, statuses 2 and 3 become
                        // 1, and any other status sends −1.
                        int actionStatus = 1;
                        switch (correctIncorrectStatus) {
                            case 1:
                                actionStatus = 3;
                                break;
                            case 2:
                            case 3:
                                break;
                            default:
                                actionStatus = -1;
                                break;
                        }
                        LiveChatConversationFactory.getInstance().updateCorrectIncorrectStatus(conversation, actionStatus);
                        LiveChatController.getInstance().sendConversation(chat.isPrivate(), conversation);
                        break;
                    case R.id.ivInCorrect:
                        // The incorrect button toggles: status 2 becomes 3, statuses 1 and 3
                        // become 2, and any other status sends −1.
                        actionStatus = 2;
                        switch (correctIncorrectStatus) {
                            case 1:
                            case 3:

                                break;
                            case 2:
                                actionStatus = 3;
                                break;
                            default:
                                actionStatus = -1;
                                break;
                        }
                        LiveChatConversationFactory.getInstance().updateCorrectIncorrectStatus(conversation, actionStatus);
                        LiveChatController.getInstance().sendConversation(chat.isPrivate(), conversation);
                        break;
                    case R.id.ivPraise:
                        boolean newPremiumReactionFormat;
                        // In private chats the reaction format depends on the learner's app
                        // version, and context must be a ScrLiveChatConversation; a null learner
                        // info counts as unsupported. Group chats always count as supported.
                        if (chat.isPrivate()) {
                            LearnerInfo learnerInfo = ((ScrLiveChatConversation) context).getLearnerInfo();
                            newPremiumReactionFormat = learnerInfo != null && LiveChatController.getInstance().isNewPaymentVersionSupported(chat.getAppId(), learnerInfo.getAppVerCode());
                        } else {
                            newPremiumReactionFormat = true;
                        }
                        // Toggles praise: a praised message is unpraised and any other is praised.
                        // The change is sent even when the learner's version is unsupported.
                        boolean shouldPraise = !(conversation.getPraised() > 0);

                        LiveChatConversationFactory.getInstance().updatePraised(conversation, shouldPraise);
                        LiveChatController.getInstance().sendConversation(chat.isPrivate(), conversation);

                        // The warning is shown twice: if the returned toast reports LENGTH_LONG,
                        // the second is posted 2500 ms later (3500 − 1000), otherwise 1000 ms
                        // later.
                        if (!newPremiumReactionFormat && shouldPraise) {
                            Toast toast = UiUtils.showResToast(R.string.msg_reaction_not_supported, Toast.LENGTH_LONG);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtils.showResToast(R.string.msg_reaction_not_supported,
                                            Toast.LENGTH_LONG);
                                }
                            }, (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000) - 1000);
                        }
                        break;
                    case R.id.ivCopy:
                        UiUtils.copyToClipboard((Activity) context, holder.tvText.getText().toString());
                        UiUtils.showResToast(R.string.msg_copied, Toast.LENGTH_SHORT);
                        break;

                    case R.id.ivRemoveCorrection:
                        dlgCnfDisableWordCorrection = new ConfirmationDialog(context, DLG_CNF_REQ_WORD_CORRECTION,
                                context.getString(R.string.msg_cnf_disable_word_correction), context.getString(R.string.yes_cap),
                                context.getString(R.string.no_cap), true, this);
                        dlgCnfDisableWordCorrection.show();
                        break;
                }
                // Every popup button dismisses the menu after acting, including the one that opens
                // the confirmation dialog.
                popupWindow.dismiss();
            } else {
                // Dialog path: only a positive button whose tag equals the request code disables
                // word correction, sends the change and closes the dialog; the tag is cast to int,
                // so it must be an Integer.
                if (v.getId() == R.id.btnPositive) {
                    if ((int) v.getTag() == DLG_CNF_REQ_WORD_CORRECTION) {
                        LiveChatConversationFactory.getInstance().updateWordCorrectionDisabled(conversation, true);
                        LiveChatController.getInstance().sendConversation(chat.isPrivate(), conversation);
                        dlgCnfDisableWordCorrection.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Allows correction only when it is enabled globally, the chat passes the timestamp cutoff,
     * the message has not disabled it, and the text is non-blank and at most 45 characters long; a
     * 46-character text returns false.
     */
    private boolean isWordCorrectionEnabled(String text) {
        boolean isCorrectionEnable = LiveChatController.getInstance().isWordCorrectionEnabled();
        // Inactive chats older than this timestamp get no word correction
        boolean isInactiveChatBeforeAppUpdate = !isActiveChat && chat.getAts() < 1559579400000L;
        return isCorrectionEnable && !(isInactiveChatBeforeAppUpdate) && !conversation.isWordCorrectionDisabled()
                && StringUtils.isNotBlank(text) && text.length() <= 45;
    }
}
