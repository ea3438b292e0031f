/*
 * Holds one bot's script as parsed by Gson: its id and its bubble array. getBubbles sets each
 * bubble's sender to the bot label and stamps each bubble and each of its answers with one file
 * id, built from the given prefix, "##" and botId.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.expert.R;
import com.google.gson.annotations.SerializedName;

public class BotScript {
    @SerializedName("BotId")
    private int botId;

    public static String SEPERATOR = "##";

    @SerializedName("Bubbles")
    private BotChatConversation[] bubbles;

    /**
     * Changes and returns the stored array itself, so a later call with a different prefix
     * overwrites the earlier file ids; bubbles must be non-null.
     */
    public BotChatConversation[] getBubbles(String prefix) {
        for (BotChatConversation conv : bubbles) {

            conv.setFrom(UtterApp.appContext.getResources().getString(R.string.lbl_name_bot));
            conv.setFileId(prefix + SEPERATOR + botId);

            if (conv.getAnswers() == null) {
                continue;
            }
            for(Answer ans : conv.getAnswers()) {
                ans.setFileId(prefix + SEPERATOR + botId);
            }
        }
        return bubbles;
    }
}
