/*
 * Holds one chat message exchanged between tutor and student, together with its delivery and media
 * state, and converts it to and from a flat JSON string that carries the text as Base64.
 * Corrections and dictionary look-ups attached to a message are kept in updateActionString, which
 * is itself the JSON of a Conversation object. setUpdateAction parses that string, adds one word
 * or translation, and writes it back, while getUpdatedConversation parses it for reading. The int
 * constants are the codes stored in chatFrom, type, status, mediaStatus, correctIncorrectStatus
 * and updateType, and no method here checks a value against them.
 */
package com.dordavia.sling.model;

import android.util.Base64;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatConversation {

	/**
	 * Values for chatFrom, telling which side sent the message.
	 */
	public static final int CHAT_FROM_TUTOR = 1;
	public static final int CHAT_FROM_STUDENT = 2;

	public static final int TEXT_MESSAGE = 1;
	public static final int AUDIO_MESSAGE = 2;
	public static final int IMAGE_TEXT_MESSAGE = 3;
	public static final int VIDEO_TEXT_MESSAGE = 4;
	public static final int COMMAND_MESSAGE = 5;
	public static final int FEEDBACK_MESSAGE = 6;
	public static final int BOT_TEXT_MESSAGE = 7;
	public static final int RATING_MESSAGE = 8;
	public static final int GIF_MESSAGE = 9;

	public static final int MESSAGE_TYPE_COUNT = 6;

	public static final String FEEDBACK_MESSAGE_SEPARATOR = "<fb>";

	/**
	 * These numeric codes do not follow declaration order: scheduled is 2 and delivered is 3, so
	 * compare against the constants, not by size.
	 */
	public static final int MESSAGE_NOT_SENT = 0;
	public static final int MESSAGE_SENT = 1;
	public static final int MESSAGE_DELIVERED = 3;
	public static final int MESSAGE_SCHEDULED = 2;

	public static final int DICTIONARY_REFERRED = 6;

	/**
	 * Codes for mediaStatus.
	 */
	public static final int MEDIA_FAILED = 0;
	public static final int MEDIA_IN_PROGRESS = 1;
	public static final int MEDIA_DELIVERED = 2;


	public static final int CORRECT = 1;
	public static final int INCORRECT = 2;
	public static final int NEUTRAL = 3;
	public static final int PRAISED = 4;
	public static final int NEUTRAL_UPDATED = 5;



	public static final int UPDATE_NONE = -1;
	public static final int UPDATE_STRIKETHROUGH = 1;
	public static final int UPDATE_UNDERLINE = 2;

	public static final String ACTION_STRIKETHROUGH = "STRIKETHROUGH";
	public static final String ACTION_DICTIONARY = "DICTIONARY";

	public static final String KEY_ACTION ="action";
	public static final String KEY_VALUE ="value";
	public static final String KEY_START_INDEX ="startIndex";
	public static final String KEY_END_INDEX ="endIndex";

	private static final String TAG = "ChatConversation";
	/**
	 * Row id, which neither toJsonString nor the copy constructor carries, so it is 0 after
	 * either.
	 */
	private long id;
	private long timestamp;
	private int type;
	private int updateType;
	private String updateActionString;
	/**
	 * Delivery code from the MESSAGE_* constants; like mediaStatus, it is set only by the full
	 * constructor or its setter, never from JSON or by copying.
	 */
	private int status;

	/**
	 * Writes only the fields the JSON form carries, leaving out id, status, mediaStatus,
	 * updateType and mediaPath. Any exception is logged and null is returned, so callers must
	 * handle a null result.
	 */
	public String toJsonString() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("session_id", sessionId);
			jsonObj.put("timestamp", timestamp);
			jsonObj.put("msg_id", msgId);
			jsonObj.put("chatFrom", chatFrom);
			jsonObj.put("fromId", fromId);
			jsonObj.put("toId", toId);
			jsonObj.put("type", type);
			jsonObj.put("correctIncorrectStatus", correctIncorrectStatus);
			// The text goes out as Base64 of its default-charset bytes; Base64.DEFAULT wraps long
			// output with newlines, which the decoder in fromJsonString accepts. A null text makes
			// put remove the key.
			jsonObj.put("chat_text", text != null ?  Base64.encodeToString(text.getBytes(), Base64.DEFAULT) : null);
			jsonObj.put("updateActionString", updateActionString);
			jsonObj.put("mediaResourceId", mediaResourceId);
			jsonObj.put("mediaResourcePath", mediaResourcePath);
			return jsonObj.toString();
		} catch (Exception e) {
			AppLogger.log(Log.ERROR, TAG, "Exception in toJsonString : " + e.getMessage());
		}
		return null;
	}

	/**
	 * The reverse of toJsonString: the opt* getters turn missing numeric keys into 0 and missing
	 * string keys into the empty string. Malformed JSON or an invalid Base64 payload is logged and
	 * gives null.
	 */
	public static ChatConversation fromJsonString(String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			ChatConversation conversation = new ChatConversation();
			conversation.sessionId = jsonObj.optLong("session_id");
			conversation.timestamp = jsonObj.optLong("timestamp");
			conversation.msgId = jsonObj.optLong("msg_id");
			conversation.chatFrom = jsonObj.optInt("chatFrom");
			conversation.fromId = jsonObj.optString("fromId");
			conversation.toId = jsonObj.optString("toId");
			conversation.type = jsonObj.optInt("type");
			conversation.correctIncorrectStatus = jsonObj.optInt("correctIncorrectStatus");
			conversation.text = jsonObj.optString("chat_text");
			// optString returns an empty string for a missing key, so a message saved with null
			// text comes back with empty text, not null.
			conversation.text = conversation.text != null ? new String(Base64.decode(conversation.text, Base64.DEFAULT)) : null;
			conversation.updateActionString = jsonObj.optString("updateActionString");
			conversation.mediaResourceId = jsonObj.optLong("mediaResourceId");
			conversation.mediaResourcePath = jsonObj.optString("mediaResourcePath");
			return conversation;
		} catch (Exception e) {
			AppLogger.log(Log.ERROR, TAG, "Exception in fromJsonString : " + e.getMessage());
		}
		return null;
	}


	/**
	 * Copies every field except id, status, mediaStatus and updateType, which keep their default
	 * of 0 in the new object.
	 */
	public ChatConversation(ChatConversation conversation) {
		this.sessionId = conversation.getSessionId();
		this.timestamp = conversation.getTimestamp();
		this.msgId = conversation.getMsgId();
		this.chatFrom = conversation.getChatFrom();
		this.fromId = conversation.getFromId();
		this.toId = conversation.getToId();
		this.type = conversation.getType();
		this.correctIncorrectStatus = conversation.getCorrectIncorrectStatus();
		this.text = conversation.getText();
		this.mediaPath = conversation.mediaPath;
		this.updateActionString = conversation.updateActionString;
		this.mediaResourceId = conversation.getMediaResourceId();
		this.mediaResourcePath = conversation.getMediaResourcePath();
	}

	private int correctIncorrectStatus;
	private int chatFrom;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the updateAction
	 */
	public String getUpdateActionString() {
		return updateActionString;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @param updateAction
	 *            the updateAction to set
	 */
	public void setUpdateActionString(String updateAction) {
		this.updateActionString = updateAction;
	}

	/**
	 * Returns null when no update is recorded; otherwise it parses the stored JSON on each call,
	 * so changes to the returned object are not saved back.
	 */
	public Conversation getUpdatedConversation() {
		if(StringUtils.isNullOrEmpty(updateActionString)) {
			return null;
		}
		return JsonUtils.fromJson(updateActionString, Conversation.class);
	}


	/**
	 * Merges one correction or dictionary entry into updateActionString. With no stored string, it
	 * builds a fresh Conversation whose sentence holds just that word or translation plus an empty
	 * other list. With a stored string, it parses it, applies the action and serialises it again,
	 * leaving the string unchanged if parsing gives null or there is no sentence. Only
	 * JsonSyntaxException is caught; a value of the wrong class for the action surfaces as
	 * ClassCastException.
	 */
	public void setUpdateAction(ConversationUpdateAction updateAction, int startIndex) {
		try {
			if(!StringUtils.isNullOrEmpty(updateActionString)) {
				Conversation conversation = JsonUtils.fromJson(updateActionString, Conversation.class);
				if(conversation != null){
					Conversation.Sentence sentence = conversation.getSentence();
					if(sentence != null) {
						if(ACTION_STRIKETHROUGH.equals(updateAction.getAction())){
							Conversation.Word updatedInCorrectWord= (Conversation.Word) updateAction.getValue();
							if(sentence.getWords() != null) {
								List<Conversation.Word> words = sentence.getWords();
								for(Conversation.Word word : words) {
									// Words lacking a correction, or either of its two ranges, are
									// skipped and keep their indices.
									if(word.getCorrection() != null && word.getCorrection().getCorrect() != null && word.getCorrection().getInCorrect() != null) {
										SelectedTextIndices correct = word.getCorrection().getCorrect();
										SelectedTextIndices inCorrect = word.getCorrection().getInCorrect();
										// The incoming word's incorrect range is the pivot that
										// decides which existing words move.
										SelectedTextIndices updatedCorrect = updatedInCorrectWord.getCorrection().getInCorrect();

										// Only words whose incorrect range starts strictly after
										// the pivot move, and both their incorrect and correct
										// ranges shift by startIndex. Example: with pivot start 5
										// and startIndex 3, an existing incorrect range 10–14
										// becomes 13–17, while one starting at 5 stays put.
										if(inCorrect.getStartIndex() > updatedCorrect.getStartIndex()) {
											inCorrect.setStartIndex(inCorrect.getStartIndex() + startIndex);
											inCorrect.setEndIndex(inCorrect.getEndIndex() + startIndex);

											correct.setStartIndex(correct.getStartIndex() + startIndex);
											correct.setEndIndex(correct.getEndIndex() + startIndex);
										}
									}
								}

								// The new word is appended after the loop, so its own indices are
								// never shifted.
								sentence.getWords().add(updatedInCorrectWord);
							}
						}
						if(ACTION_DICTIONARY.equals(updateAction.getAction())){
							Conversation.Translation updatedTranslation= (Conversation.Translation) updateAction.getValue();
							// A translation is added only if the parsed sentence already has a
							// list; otherwise it is dropped, though the string is still serialised
							// again.
							if(sentence.getTranslation() != null) {
								sentence.getTranslation().add(updatedTranslation);
							}
						}
						// Runs for any action string, including one matching neither constant, so
						// the JSON is rewritten even when nothing was added.
						updateActionString = JsonUtils.toJson(conversation);
					}
				}
			} else {
				Conversation conversation = new Conversation();
				Conversation.Sentence sentence = new Conversation.Sentence();
				List<Conversation.Word> words = new ArrayList<Conversation.Word>();
				List<Conversation.Translation> translations = new ArrayList<Conversation.Translation>();

				// An action matching neither constant still stores a conversation with two empty
				// lists.
				if(ACTION_DICTIONARY.equals(updateAction.getAction())){
					translations.add((Conversation.Translation) updateAction.getValue());
				} else if(ACTION_STRIKETHROUGH.equals(updateAction.getAction())){
					words.add((Conversation.Word) updateAction.getValue());
				}

				sentence.setWords(words);
				sentence.setTranslation(translations);
				conversation.setSentence(sentence);
				updateActionString = JsonUtils.toJson(conversation);
			}
		}catch (JsonSyntaxException e){
			AppLogger.log(Log.ERROR, getClass().getSimpleName(), "setUpdateAction(): Exception: " + e.getMessage());
		}
	}

	/**
	 * @return the correctIncorrect
	 */
	public int getCorrectIncorrectStatus() {
		return correctIncorrectStatus;
	}

	/**
	 * @param correctIncorrectStatus
	 *            the correctIncorrectStatus to set
	 */
	public void setCorrectIncorrectStatus(int correctIncorrectStatus) {
		this.correctIncorrectStatus = correctIncorrectStatus;
	}

	private long msgId;

	/**
	 * @return the messageId
	 */
	public long getMsgId() {
		return msgId;
	}

	/**
	 * @param msgId
	 *            the messageId to set
	 */
	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the mediaPath
	 */
	public String getMediaPath() {
		return mediaPath;
	}

	/**
	 * @param mediaPath
	 *            the mediaPath to set
	 */
	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	/**
	 * @return the updateType
	 */
	public int getUpdateType() {
		return updateType;
	}

	/**
	 * @param updateType
	 *            the updateType to set
	 */
	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	private String text;
	private String mediaPath;

	public int getChatFrom() {
		return chatFrom;
	}

	public void setChatFrom(int chatFrom) {
		this.chatFrom = chatFrom;
	}

	public ChatConversation() {
	}

	/**
	 * The only constructor that sets id, status and mediaStatus; updateType stays 0.
	 */
	public ChatConversation(long id, long sessionId, long timestamp, long msgId, int chatFrom, String fromId, String toId, int type, int correctIncorrectStatus,
							String updateActionString, String text, String mediaPath, long mediaResourceId, String mediaResourcePath, int status, int mediaStatus) {
		this.id = id;
		this.timestamp = timestamp;
		this.msgId = msgId;
		this.chatFrom = chatFrom;
		this.fromId = fromId;
		this.toId = toId;
		this.type = type;
		this.correctIncorrectStatus = correctIncorrectStatus;
		this.text = text;
		this.mediaPath = mediaPath;
		this.updateActionString = updateActionString;
		this.sessionId = sessionId;
		this.mediaResourceId = mediaResourceId;
		this.mediaResourcePath = mediaResourcePath;
		this.status = status;
		this.mediaStatus = mediaStatus;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public long getMediaResourceId() {
		return mediaResourceId;
	}

	public void setMediaResourceId(long mediaResourceId) {
		this.mediaResourceId = mediaResourceId;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	public void setMediaStatus(int mediaStatus) {
		this.mediaStatus = mediaStatus;
	}

	public String getMediaResourcePath() {
		return mediaResourcePath;
	}

	public void setMediaResourcePath(String mediaResourcePath) {
		this.mediaResourcePath = mediaResourcePath;
	}

	private long sessionId;
	private long mediaResourceId;
	private int mediaStatus;
	private String mediaResourcePath;

	private String fromId;

	public String getFromId() {
		return fromId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	private String toId;

}
