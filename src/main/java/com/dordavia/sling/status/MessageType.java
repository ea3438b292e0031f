/*
 * Message kinds that Gson reads and writes as the numeric strings 0 to 8, in declaration order,
 * rather than by constant name.
 */
package com.dordavia.sling.status;

import com.google.gson.annotations.SerializedName;

/**
 * Message types
 */
public enum MessageType {
    @SerializedName("0")
    None,
    @SerializedName("1")
    Tap,
    @SerializedName("2")
    Image,
    @SerializedName("3")
    Audio,
    @SerializedName("4")
    Input,
    @SerializedName("5")
    Command,
    @SerializedName("6")
    Rating,
    @SerializedName("7")
    Gif,
    @SerializedName("8")
    Video
}
