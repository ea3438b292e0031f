package com.dordavia.sling.status;

import com.google.gson.annotations.SerializedName;

/**
 * Answer types of a bot script bubble. The codes are those of the script JSON and of the
 * answerType column of bot_chat_conversation.
 */
public enum AnswerType {
    @SerializedName("0")
    Text,
    @SerializedName("1")
    ScoreText,
    @SerializedName("2")
    Image,
    @SerializedName("3")
    Audio,
    @SerializedName("4")
    SpeechRec,
    @SerializedName("5")
    Recording
}
