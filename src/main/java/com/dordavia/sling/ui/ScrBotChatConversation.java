/*
 * Runs the lesson as a loop. Event 137 delivers a script, which is cached by name in scripts.
 * loadNextConversation copies the wanted bubble into conversations, and addConversation opens the
 * answer panel when that bubble waits for a reply. Each answer path (onSend, a response button,
 * the record or skip button) either adds a reply row or jumps straight to the next bubble.
 * pendingBubble holds the bubble that is waiting. The busy flag on the shared BotController holds
 * back new bubbles while a script loads or a dialog is open. Channel events are replayed on the UI
 * thread, and the channels are released in onDestroy.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.BotMediaManager;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.TranslationController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.database.BotCompletionStore;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.media.TextToSpeechManager;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.BotNotification;
import com.dordavia.sling.model.BotScript;
import com.dordavia.sling.model.BotScriptScores;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.model.translate.APIDictionary;
import com.dordavia.sling.status.AnswerType;
import com.dordavia.sling.status.MessageType;
import com.dordavia.sling.status.TaskStatus;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.PermissionManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One bot lesson: BotController loads the topic's script, BotChatAdapter shows its bubbles and moves
 * on by itself, and this screen takes the learner's answers: response buttons, typed text
 * (ChatInputFragment) or a recording (BotAudioResponseFragment). Starting and completing the lesson
 * are reported through BotController. On the first end code (-1) the next topic of the product
 * is returned as "trend" and "isBotTrend". A word picked from a bubble is looked up through
 * TranslationController and shown in a dialog.
 */
public class ScrBotChatConversation extends BaseActivity implements ChatInputFragment.ChatInputListener, EventListener {
    public BotChatAdapter chatAdapter;
    /**
     * Rows shown in the list, in order; the adapter is given this same list. The positions carried
     * by events 162, 188, 134 and 135 index into it.
     */
    public ArrayList<BotChatConversation> conversations = new ArrayList<>();
    /**
     * Stopped before a recording starts and whenever a clip is asked to play.
     */
    public TextToSpeechManager bubbleSpeaker;
    /**
     * The topic of this lesson. If neither extra yields one, onCreate finishes at once.
     */
    private Trend trend;
    /**
     * True only when the catalogue knows the topic. It gates the start report, completeLesson and
     * the reminders scheduled in onDestroy.
     */
    private boolean tracked;
    /**
     * Set by the first completeLesson, so that several end events report the lesson only once.
     */
    private boolean completed;
    /**
     * The same object is handed to every UserBotScript built here. ScoreText answers add to it,
     * and testCount is -1 outside a test.
     */
    private BotScriptScores scores = new BotScriptScores();
    /**
     * Bubbles per script name, filled by event 137. loadNextConversation asks BotController to
     * load only a name not yet cached here.
     */
    private HashMap<String, BotChatConversation[]> scripts = new HashMap<>();
    private RecyclerView chatList;
    private ResponseButtonsFragment buttonsFragment = new ResponseButtonsFragment();
    private ChatInputFragment inputFragment = new ChatInputFragment();
    private BotAudioResponseFragment audioFragment = new BotAudioResponseFragment();
    /**
     * The bot bubble that waits for an answer, or null when none waits. With null, onSend ignores
     * text and resetRecordingUi shows nothing.
     */
    private BotChatConversation pendingBubble;
    /**
     * The record view built by the latest showAnswers; each call replaces it.
     */
    private ResponseRecordView recordView;

    /**
     * Sets the catalogue ids before launching, because nextTrend and onDestroy read the current
     * product, category and catalogue. A launch without EXTRA_TREND may instead carry
     * EXTRA_BOT_NOTIFICATION, which onCreate reads.
     */
    public static void start(Context context, Trend trend, int productId, int categoryId, int catalogueId, boolean openWorld) {
        CatalogueController.getInstance().setCurrentIds(productId, categoryId, catalogueId);
        Intent intent = new Intent(context, ScrBotChatConversation.class);
        intent.putExtra("EXTRA_TREND", trend);
        intent.putExtra("EXTRA_OPEN_WORLD", openWorld);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_bot_chat_conversation);
        trend = (Trend) getIntent().getSerializableExtra("EXTRA_TREND");
        String notification = getIntent().getStringExtra("EXTRA_BOT_NOTIFICATION");
        // A notification names its topic by trend id only. JSON that fails to parse, or an id the
        // catalogue lacks, leaves trend null.
        if (trend == null && notification != null) {
            BotNotification botNotification = JsonUtils.fromJson(notification, BotNotification.class);
            if (botNotification != null) trend = CatalogueController.getInstance().getTrend(botNotification.getTrendId());
        }
        // Closes before any channel is registered or the bot is reset.
        if (trend == null) {
            finish();
            return;
        }
        bubbleSpeaker = new TextToSpeechManager();
        chatList = findViewById(R.id.rvBotChat);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new BotChatAdapter(this, trend, conversations);
        chatList.setAdapter(chatAdapter);
        // The three answer containers are all added up front; showResponseView then shows one of
        // them at a time.
        addFragment(buttonsFragment, R.id.flResponseButtons);
        addFragment(inputFragment, R.id.flChatInput);
        addFragment(audioFragment, R.id.flAudioResponse);
        EventManager.getInstance().getChannel(16).register(this, 1000);
        EventManager.getInstance().getChannel(2).register(this, 1000);
        // A word picked from a bubble (1) and its dictionary entry (11).
        EventManager.getInstance().getChannel(1).register(this, 1000);
        EventManager.getInstance().getChannel(11).register(this, 1000);

        // The intro bot has no catalogue topic, so it is neither reported nor scored.
        tracked = CatalogueController.getInstance().getTrend(trend.getTrendId()) != null;
        // Clears the previous lesson's bot state before this script is named. Only a tracked topic
        // is reported as started, with status 1.
        BotController.getInstance().reset();
        BotController.getInstance().setBotName(trend.getBotFileName());
        if (tracked) BotController.getInstance().startBotScript(newUserBotScript(1));
        // No test is running. showTestResult restores this same -1 after a test.
        scores.setTestCount(-1);
        // The first script starts at bubble index 0. loadNextConversation sets this index the same
        // way before it loads another script.
        BotController.getInstance().setBotIndex(0);
        // Stays busy until event 137 delivers the script and clears the flag.
        setChatBusy(true);
        // Posted, so the answer fragments have their views when a stored script shows its first
        // bubble at once.
        chatList.post(new Runnable() {
            @Override
            public void run() {
                BotController.getInstance().loadScript(trend.getBotFileName());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.getInstance().getChannel(16).unregister(this);
        EventManager.getInstance().getChannel(2).unregister(this);
        EventManager.getInstance().getChannel(1).unregister(this);
        EventManager.getInstance().getChannel(11).unregister(this);
        // A recording still running is stopped, so MediaUtils closes its file.
        if (BotMediaManager.getInstance().isEnabled()) stopRecording();
        BotMediaManager.getInstance().reset();
        // Null when onCreate finished early, before the speaker was made.
        if (bubbleSpeaker != null) bubbleSpeaker.shutdown();
        // Leaving a topic schedules the reminders of what to take next, by the topics completed so
        // far. Free topics are counted over the catalogue (TrendManager.getUnlockedTrendCount). After
        // a sign-out there is nobody to remind.
        if (tracked && UserSession.getInstance().getUserName() != null) {
            CatalogueController catalogues = CatalogueController.getInstance();
            // Passes the topic just left and the one after it, so that the reminder can point at
            // the next topic.
            BotController.getInstance().showTopicNotification(this, catalogues.getCurrentProductId(), catalogues.getCurrentCatalogueId(),
                    catalogues.getCurrentCategoryId(), trend, nextTrend(), getIntent().getBooleanExtra("EXTRA_OPEN_WORLD", false),
                    BotCompletionStore.getInstance().getCompletedBotCount(UserSession.getInstance().getUserName(), -1));
        }
    }

    /**
     * Builds the report of this session with the given status: 1 when the lesson starts, 3 when it
     * is completed. It carries the live scores and the scripts BotController has visited, and the
     * session id is looked up from the completion store for that script.
     */
    private UserBotScript newUserBotScript(int progressStatus) {
        UserBotScript script = new UserBotScript(UserSession.getInstance().getUserName(), trend.getBotFileName(), trend.getTrendId(),
                progressStatus, scores, null, BotController.getInstance().getVisitedScripts(), 0);
        script.setSessionId(BotCompletionStore.getInstance().getSessionId(script));
        return script;
    }

    public BotScriptScores getBotScriptScores() {
        return scores;
    }

    /**
     * Shows bubble nextId of the script that fileId names, loading the script first if needed.
     */
    public void loadNextConversation(final int nextId, final String fileId) {
        // fileId is the script name, then BotScript.SEPERATOR, then whatever follows. Event 137
        // passes scriptName plus the separator, so the part before it is that name again.
        String scriptName = StringUtils.substringBefore(fileId, BotScript.SEPERATOR);
        BotChatConversation[] bubbles = scripts.get(scriptName);
        // For an unknown script, the wanted id is stored as the bot index and the script is
        // loaded. Event 137 calls back here once the script is cached.
        if (bubbles == null) {
            setChatBusy(true);
            BotController.getInstance().setBotIndex(nextId);
            BotController.getInstance().loadScript(scriptName);
            return;
        }
        // Retries every 500 ms for as long as the flag stays set, so a bubble is never added while
        // the bot is held.
        if (BotController.getInstance().isBusy()) {
            // A translation dialog holds the bot: the bubble comes once it is closed.
            chatList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextConversation(nextId, fileId);
                }
            }, 500);
            return;
        }
        // If no bubble has nextId, nothing is added and the lesson stops here.
        for (BotChatConversation bubble : bubbles) {
            if (bubble.getId() == nextId) {
                // A copy, so a bubble the script comes back to is new again.
                addConversation(JsonUtils.fromJson(JsonUtils.toJson(bubble), BotChatConversation.class));
                return;
            }
        }
    }

    /**
     * The new row is scrolled into view. Only a bot bubble can wait: an Input bubble opens the
     * text field, a bubble with options opens the buttons, and any other bubble leaves the panel
     * as it was.
     */
    private void addConversation(BotChatConversation conversation) {
        conversations.add(conversation);
        chatAdapter.notifyItemInserted(conversations.size() - 1);
        u();
        if (!conversation.isOfBot()) return;
        if (conversation.getResponseType() == MessageType.Input) {
            pendingBubble = conversation;
            showResponseView(R.id.flChatInput);
            // The field is emptied and reset, so text from an earlier question does not carry
            // over.
            inputFragment.clearInput();
            inputFragment.resetState();
        } else if (conversation.getOptionsCount() > 0) {
            pendingBubble = conversation;
            showAnswers();
        }
    }

    /**
     * One button per answer of the waiting bubble; a recording answer gets the record and skip
     * buttons instead.
     */
    private void showAnswers() {
        // Needs pendingBubble set; both callers ensure this. The first child of the scroll
        // container holds the buttons, and it is emptied so that only this bubble's answers
        // remain.
        ViewGroup container = (ViewGroup) buttonsFragment.scrollContainer.getChildAt(0);
        container.removeAllViews();
        for (Answer answer : pendingBubble.getAnswers()) {
            if (answer.getAnswerType() == AnswerType.Recording) {
                // The record and skip buttons of this view must carry the Answer as their tag,
                // because onClick casts the tag back.
                recordView = new ResponseRecordView(this, answer);
                container.addView(recordView);
            } else {
                ResponseButtonView buttonView = new ResponseButtonView(this);
                buttonView.setAnswer(answer);
                buttonView.setOnClickListener(this);
                container.addView(buttonView);
            }
        }
        showResponseView(R.id.flResponseButtons);
    }

    /**
     * Shows the panel and exactly one of the three containers. Any id other than the three hides
     * all of them.
     */
    private void showResponseView(int containerId) {
        findViewById(R.id.flResponse).setVisibility(View.VISIBLE);
        for (int id : new int[]{R.id.flResponseButtons, R.id.flChatInput, R.id.flAudioResponse}) {
            findViewById(id).setVisibility(id == containerId ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides or shows the whole panel without changing which container inside it is visible.
     */
    public void setInputEnabled(boolean enabled) {
        findViewById(R.id.flResponse).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the learner's answer and counts a scored one. The caller notifies the adapter, whose
     * bind of this last row moves the script on.
     */
    public void sendResponse(BotChatConversation conversation) {
        // Only a ScoreText answer adds its score. Clearing pendingBubble means later typed text is
        // ignored until a new bubble waits.
        if (conversation.getAnswerType() == AnswerType.ScoreText) scores.addAnswerScore(conversation.getScore());
        pendingBubble = null;
        setInputEnabled(false);
        conversations.add(conversation);
        u();
    }

    /**
     * Notifies the adapter after sendResponse, which adds the row without notifying it.
     */
    private void sendAnswer(BotChatConversation conversation) {
        sendResponse(conversation);
        chatAdapter.notifyItemInserted(conversations.size() - 1);
    }

    /**
     * A typed answer is right when it matches one of the bubble's correct responses, ignoring case
     * and punctuation. A wrong answer goes to the bubble's error bubble when it has one. A bubble
     * without correct responses takes any text, and a tagged one keeps it as a placeholder.
     */
    @Override
    public void onSend(String response) {
        // Empty text, or no bubble waiting, changes nothing.
        if (StringUtils.isNullOrEmpty(response) || pendingBubble == null) return;
        BotChatConversation question = pendingBubble;
        inputFragment.clearInput();
        inputFragment.resetState();
        // Stores the pair of tag and typed text, so the tag can later be replaced by the answer.
        if (StringUtils.isNotBlank(question.getTag())) chatAdapter.addPlaceholder(new String[]{question.getTag(), response});
        BotChatConversation answer;
        // With no correct responses, any text is taken without a score and goes to the normal next
        // bubble.
        if (question.getCorrectResponses() == null || question.getCorrectResponses().isEmpty()) {
            answer = new BotChatConversation(question.getId(), response, question.getNextBotChatConversationId(), question.getFileId());
        } else if (matches(question.getCorrectResponses(), response)) {
            // A right answer scores 1. For example, with the correct response "Hello!", typing
            // "hello" reduces both sides to "Hello" and "hello", which match ignoring case.
            answer = new BotChatConversation(question.getId(), response, question.getNextBotChatConversationId(), question.getFileId(), 1);
        } else {
            boolean accepted = question.getAcceptedIncorrectResponses() != null && matches(question.getAcceptedIncorrectResponses(), response);
            // A wrong answer scores 0. It still takes the normal next bubble when it is an
            // accepted wrong answer, or when the error bubble id is 0. For example, with error
            // bubble 7 and an unaccepted answer, next is 7.
            int next = accepted || question.getNextErrorBubbleId() == 0 ? question.getNextBotChatConversationId() : question.getNextErrorBubbleId();
            answer = new BotChatConversation(question.getId(), response, next, question.getFileId(), 0);
        }
        sendAnswer(answer);
    }

    private static boolean matches(ArrayList<String> responses, String text) {
        // Removes every character except letters, digits and spaces, then trims the ends, so "It's
        // ok." becomes "Its ok". Inner spaces are kept, so a double space inside does not match a
        // single one.
        String typed = text.replaceAll("[^\\p{L}\\p{N} ]", "").trim();
        for (String response : responses) {
            if (response.replaceAll("[^\\p{L}\\p{N} ]", "").trim().equalsIgnoreCase(typed)) return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof ResponseButtonView) {
            // A button answer becomes the reply row itself; its next bubble comes from the Answer.
            sendAnswer(new BotChatConversation(((ResponseButtonView) view).getAnswer()));
        } else if (view.getId() == R.id.btResponseRecord) {
            // The record button toggles. While a recording runs, the tap stops it and hands the
            // file to the audio answer panel, where the learner can send or discard it.
            if (BotMediaManager.getInstance().isEnabled()) {
                Answer answer = (Answer) view.getTag();
                String path = stopRecording();
                BotChatConversation conversation = new BotChatConversation(answer);
                conversation.setMediaUrl(path);
                audioFragment.setConversation(conversation);
                audioFragment.getView().setVisibility(View.VISIBLE);
                showResponseView(R.id.flAudioResponse);
            } else if (!PermissionManager.getInstance().hasAudioPermission(this)) {
                // Asks for audio permission with request code 3. Nothing records on this tap.
                ActivityCompat.requestPermissions(this, PermissionManager.AUDIO_PERMISSIONS, 3);
            } else {
                // Speech is stopped first, and the enabled flag that canShowBubbleMenu and
                // onDestroy read is set before recording begins.
                bubbleSpeaker.stop();
                BotMediaManager.getInstance().setEnabled(true);
                // The recording goes to a new audio file path under the sent media category.
                MediaUtils.getInstance().startAudioRecording2(StoragePaths.createMediaFilePath(StoragePaths.Category2.SENT, StoragePaths.MediaType.AUDIO));
                recordView.startRecording();
            }
        } else if (view.getId() == R.id.btResponseSkip) {
            // Skip adds no reply row: the panel is hidden, the waiting bubble is cleared, and the
            // answer's next bubble follows directly.
            Answer answer = (Answer) view.getTag();
            setInputEnabled(false);
            pendingBubble = null;
            loadNextConversation(answer.getNext(), answer.getFileId());
        } else {
            super.onClick(view);
        }
    }

    /**
     * The flag is cleared before the view and recorder stop. The path of the recorded file is
     * returned to the caller.
     */
    private String stopRecording() {
        BotMediaManager.getInstance().setEnabled(false);
        if (recordView != null) recordView.stopRecording();
        return MediaUtils.getInstance().stopAudioRecording2();
    }

    /**
     * A discarded recording: the answers of the waiting bubble are offered again.
     */
    public void resetRecordingUi() {
        if (pendingBubble != null) showAnswers();
    }

    /**
     * The test is over; the script goes on where the test was entered.
     */
    public void showTestResult(int testScore, BotChatConversation returnPoint) {
        // Ends the test state, restores testCount to -1 and goes on at the return point, looked up
        // by its id and file.
        scores.setTestOnGoing(false);
        scores.setTestCount(-1);
        resumeConversation(returnPoint);
    }

    public void resumeConversation(BotChatConversation returnPoint) {
        loadNextConversation((int) returnPoint.getId(), returnPoint.getFileId());
    }

    /**
     * The flag lives on the shared BotController. loadNextConversation polls it, and event 188
     * sets it while the language dialog is open.
     */
    public void setChatBusy(boolean busy) {
        BotController.getInstance().setBusy(busy);
    }

    /**
     * No bubble menu while recording.
     */
    public boolean canShowBubbleMenu(String text) {
        // Blank text also shows no menu.
        return StringUtils.isNotBlank(text) && !BotMediaManager.getInstance().isEnabled();
    }

    public void speakText(String text) {
        bubbleSpeaker.speak(text);
    }

    public void onAudioPlayRequested(boolean requested) {
        if (requested) bubbleSpeaker.stop();
    }

    /**
     * Scrolls to the last bubble.
     */
    public void u() {
        // Posted, so the scroll runs after the list has taken the inserted row. An empty list is
        // skipped.
        chatList.post(new Runnable() {
            @Override
            public void run() {
                if (!conversations.isEmpty()) chatList.scrollToPosition(conversations.size() - 1);
            }
        });
    }

    private void completeLesson() {
        // Runs once per screen and only for a tracked topic. Completion and scores are sent with
        // the same status-3 report.
        if (completed || !tracked) return;
        completed = true;
        UserBotScript script = newUserBotScript(3);
        BotController.getInstance().completeBotScript(script);
        BotController.getInstance().sendScores(script);
    }

    /**
     * The word, its translation and its meaning, as TranslationController found them.
     */
    private void showDictionary(APIDictionary dictionary) {
        // A header line from menu_dictionary with the word, then the translation, a blank line,
        // and the meaning converted from HTML to plain trimmed text.
        String entry = String.format(getString(R.string.menu_dictionary), dictionary.getWordToFind()) + "\n"
                + dictionary.getTranslateWord() + "\n\n" + Html.fromHtml(dictionary.getWordMeaning()).toString().trim();
        new ConfirmationDialog(this, 0, entry, getString(R.string.dlg_btn_ok), true, null).show();
    }

    private void finishWithNextTopic() {
        Trend next = nextTrend();
        // A result is set only when a next topic exists; after the last topic the screen finishes
        // without one.
        if (next != null) setResult(RESULT_OK, new Intent().putExtra("trend", next).putExtra("isBotTrend", next.isBotTrend()));
        finish();
    }

    /**
     * The topic after this one in the product, or null for its last topic.
     */
    private Trend nextTrend() {
        ArrayList<Trend> trends = CatalogueController.getInstance().getTrendList(CatalogueController.getInstance().getCurrentProductId());
        // The loop stops before the last entry, so i + 1 stays in range. For trends [A, B, C], B
        // gives C, while C gives null; a missing topic or a null list also gives null.
        for (int i = 0; trends != null && i < trends.size() - 1; i++) {
            if (trends.get(i).getTrendId() == trend.getTrendId()) return trends.get(i + 1);
        }
        return null;
    }

    @Override
    public int eventNotify(final int eventId, final Object data) {
        // All handling is posted to the UI thread and dropped once the screen is finishing. 2 is
        // returned for every event, whether it is handled or not.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                switch (eventId) {
                    case 137: {
                        // A loaded script: its bubbles, the id to start at and its name.
                        ArrayList<Object> args = (ArrayList<Object>) data;
                        BotChatConversation[] bubbles = ((ArrayList<Object>) args.get(0)).toArray(new BotChatConversation[0]);
                        String scriptName = (String) args.get(2);
                        // A later load of the same name replaces the earlier bubbles.
                        scripts.put(scriptName, bubbles);
                        setChatBusy(false);
                        // Appending the separator makes a fileId whose part before it is
                        // scriptName, so the lookup above finds the cached bubbles.
                        loadNextConversation((Integer) args.get(1), scriptName + BotScript.SEPERATOR);
                        break;
                    }
                    // The script could not be loaded, so the lesson closes.
                    case 138:
                        UiUtils.showResToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                        finish();
                        break;
                    // Completes the lesson while the screen stays open.
                    case 142:
                        completeLesson();
                        break;
                    // Completes the lesson and returns the next topic to the caller.
                    case 159:
                        completeLesson();
                        finishWithNextTopic();
                        break;
                    // Completes the lesson and closes without a result.
                    case 160:
                    case 161:
                    case 224:
                        completeLesson();
                        finish();
                        break;
                    case 162: {
                        // The first integer is a row position; the script moves on from that row's
                        // next bubble and file.
                        BotChatConversation rated = conversations.get(((ArrayList<Integer>) data).get(0));
                        loadNextConversation(rated.getNextBotChatConversationId(), rated.getFileId());
                        break;
                    }
                    case 188:
                    case 189:
                        BubbleTranslation translation = (BubbleTranslation) data;
                        if (translation == null) break;
                        // Event 188 stores the translation on its row; 189 only redraws the row.
                        if (eventId == 188) conversations.get(translation.getBubblePosition()).setBubbleTranslation(translation);
                        chatAdapter.notifyItemChanged(translation.getBubblePosition());
                        // The first translation names its language, to keep or to change; the bot waits meanwhile.
                        if (eventId == 188 && !UserSettingsController.getInstance().isDefaultTranslationLanguageSet()) {
                            setChatBusy(true);
                            new TranslationLanguageInfoDialog(ScrBotChatConversation.this, trend).show();
                        }
                        break;
                    case 5:
                    case 78:
                    case 3:
                    case 4: {
                        // The player started, paused, ended or failed the clip of a row: its controls follow.
                        int playing = BotMediaManager.getInstance().getCurrentIndex();
                        // An index outside the list, such as a negative one, is ignored.
                        if (playing < 0 || playing >= conversations.size()) break;
                        // Events 3 and 4 mark the row stopped; 5 and 78 only redraw it.
                        if (eventId == 3 || eventId == 4) conversations.get(playing).setAudioPlayState(BotMediaManager.PlaybackState.STOPPED);
                        chatAdapter.notifyItemChanged(playing);
                        break;
                    }
                    case 141:
                        // The first element is the word to look up.
                        TranslationController.getInstance().lookupWord((String) ((ArrayList<Object>) data).get(0));
                        break;
                    case 55:
                        UiUtils.showResToast(R.string.msg_not_available, Toast.LENGTH_SHORT);
                        break;
                    case 54:
                        showDictionary((APIDictionary) data);
                        break;
                    case 134:
                    case 135:
                        // The data is the row position. 134 marks the download completed and 135
                        // marks it failed.
                        int position = (Integer) data;
                        conversations.get(position).setMediaDownloadState(eventId == 134 ? TaskStatus.COMPLETED : TaskStatus.ERROR);
                        chatAdapter.notifyItemChanged(position);
                        break;
                }
            }
        });
        return 2;
    }
}
