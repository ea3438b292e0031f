/*
 * Records one control event in a chat session, such as a session starting or ending, typing or
 * audio recording starting or stopping, or keyboard, mic or camera being toggled, keyed by the
 * ACTION_* codes. A string extra and a long extra carry data alongside the code. toJsonString and
 * fromJsonString convert it to and from a flat JSON object. Both converters log any exception and
 * return null instead of throwing.
 */
package com.dordavia.sling.model;

import android.util.Log;

import com.framework.core.logging.AppLogger;

import org.json.JSONObject;

public class ChatConversationAction {

	/**
	 * Codes stored in mAction; the numbers skip 4, 5 and 12 to 19, so they do not form a
	 * contiguous range.
	 */
	public static final int ACTION_SESSION_START = 1;
	public static final int ACTION_SESSION_START_ACK = 2;
	public static final int ACTION_SESSION_END = 3;
	public static final int ACTION_KEYBOARD_ENABLED = 6;
	public static final int ACTION_KEYBOARD_DISABLED = 7;
	public static final int ACTION_MIC_ENABLED = 8;
	public static final int ACTION_MIC_DISABLED = 9;
	public static final int ACTION_CAMERA_ENABLED = 10;
	public static final int ACTION_CAMERA_DISABLED = 11;
	public static final int ACTION_TYPING_STARTED = 20;
	public static final int ACTION_TYPING_STOPPED = 21;
	public static final int ACTION_CHAT_SESSION_REJECTED = 22;
	public static final int ACTION_AUDIO_REC_STARTED = 23;
	public static final int ACTION_AUDIO_REC_STOPPED = 24;
	public static final int ACTION_SESSION_CANCELLED = 25;
	public static final int ACTION_SESSION_EXTENDED = 26;
	public static final int ACTION_FEEDBACK_STARTED = 27;
	public static final int ACTION_FEEDBACK_ADDED = 28;
	public static final int ACTION_FEEDBACK_ALERT = 29;

	private static final String TAG ="ChatConversationAction";
	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public long getSessionId() {
		return mSessionId;
	}

	public void setSessionId(long mSessionId) {
		this.mSessionId = mSessionId;
	}

	public long getMsgId() {
		return mMsgId;
	}

	public void setMsgId(long mMsgId) {
		this.mMsgId = mMsgId;
	}

	public int getAction() {
		return mAction;
	}

	public void setAction(int mAction) {
		this.mAction = mAction;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long mTimestamp) {
		this.mTimestamp = mTimestamp;
	}

	public String getWrongWord() {
		return mWrongWord;
	}

	public void setWrongWord(String mWrongWord) {
		this.mWrongWord = mWrongWord;
	}

	public String getStringExtra() {
		return mStringExtra;
	}

	public void setStringExtra(String mStringExtra) {
		this.mStringExtra = mStringExtra;
	}

	public long getLongExtra() {
		return mLongExtra;
	}

	public void setLongExtra(long mLongExtra) {
		this.mLongExtra = mLongExtra;
	}

	/**
	 * mWrongWord, mStringExtra and mLongExtra pass through JSON unchanged, and nothing in this
	 * class interprets them.
	 */
	private int mId;
	private long mSessionId;
	private long mMsgId;
	private int mAction;
	private long mTimestamp;
	private String mWrongWord;
	private String mStringExtra;
	private long mLongExtra;
	private String fromId;

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	private String toId;

	/**
	 * Unlike ChatConversation, this writes the row id under "_id", so the id survives a round
	 * trip. Null string fields make put drop their keys.
	 */
	public String toJsonString() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("_id", this.mId);
			jsonObj.put("session_id", this.mSessionId);
			jsonObj.put("action", this.mAction);
			jsonObj.put("msg_id", this.mMsgId);
			jsonObj.put("timestamp", this.mTimestamp);
			jsonObj.put("wrongWord", this.mWrongWord);
			jsonObj.put("stringExtra", this.mStringExtra);
			jsonObj.put("longExtra", this.mLongExtra);
			jsonObj.put("fromId", this.fromId);
			jsonObj.put("toId", this.toId);
			return jsonObj.toString();
		} catch (Exception e) {
			AppLogger.log(Log.ERROR, TAG, "Exception in toJsonString : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Missing keys fall back to 0 or the empty string through the opt* getters. A string written
	 * as null therefore comes back empty, and an action absent from the JSON reads as 0, which
	 * matches no ACTION_* code. Unparseable input is logged and gives null.
	 */
	public static ChatConversationAction fromJsonString(String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			ChatConversationAction action = new ChatConversationAction();
			action.mId = jsonObj.optInt("_id");
			action.mSessionId = jsonObj.optLong("session_id");
			action.mAction = jsonObj.optInt("action");
			action.mTimestamp = jsonObj.optLong("timestamp");
			action.mMsgId = jsonObj.optLong("msg_id");
			action.mWrongWord = jsonObj.optString("wrongWord");
			action.mStringExtra = jsonObj.optString("stringExtra");
			action.mLongExtra = jsonObj.optLong("longExtra");
			action.fromId = jsonObj.optString("fromId");
			action.toId = jsonObj.optString("toId");
			return action;
		} catch (Exception e) {
			AppLogger.log(Log.ERROR, TAG, "Exception in fromJsonString : " + e.getMessage());
		}
		return null;
	}
}
