package com.dordavia.sling.session;

import com.dordavia.sling.communication.CommunicationEvent;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.ui.ServiceInvoker;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;


import java.util.ArrayList;
import java.util.List;

/**
 * The other side's phone, as the message transport links the two: it gets what the app dispatches (event 71 of
 * channel 3) and hands the app what it sends (event 9 of channel 3).
 */
public class Peer implements EventListener {
    final List<CommunicationEvent> received = new ArrayList<>();
    private final String id, otherId;
    private long msgId = 1000;

    public Peer(String id, String otherId) {
        this.id = id;
        this.otherId = otherId;
        EventManager.getInstance().getChannel(3).register(this, 0);
    }

    @Override
    public int eventNotify(int event, Object data) {
        if (event == 71) received.add((CommunicationEvent) data);
        return 3;
    }

    /** The first action with this code that the app sent, or null. */
    ChatConversationAction action(int code) {
        for (CommunicationEvent e : received) {
            if (e.getType() == 3 && ChatConversationAction.fromJsonString(e.getPayload()).getAction() == code) {
                return ChatConversationAction.fromJsonString(e.getPayload());
            }
        }
        return null;
    }

    /** The texts of the messages the app sent. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (CommunicationEvent e : received) {
            if (e.getType() == 1) texts.add(ChatConversation.fromJsonString(e.getPayload()).getText());
        }
        return texts;
    }

    public void send(long sessionId, int code, String extra) {
        ChatConversationAction a = new ChatConversationAction();
        a.setSessionId(sessionId);
        a.setAction(code);
        a.setFromId(id);
        a.setToId(otherId);
        a.setTimestamp(System.currentTimeMillis());
        a.setMsgId(++msgId);
        a.setStringExtra(extra);
        ServiceInvoker.invokeService(3, 9, new CommunicationEvent(msgId, 3, a.toJsonString()));
    }

    /** A message of the type (1 text, 6 feedback) from the tutor (chatFrom 2) or the learner (chatFrom 1). */
    void say(long sessionId, int type, int chatFrom, String text) {
        ChatConversation c = new ChatConversation();
        c.setSessionId(sessionId);
        c.setTimestamp(System.currentTimeMillis());
        c.setMsgId(++msgId);
        c.setType(type);
        c.setChatFrom(chatFrom);
        c.setFromId(id);
        c.setToId(otherId);
        c.setCorrectIncorrectStatus(3);
        c.setText(text);
        ServiceInvoker.invokeService(3, 9, new CommunicationEvent(msgId, 1, c.toJsonString()));
    }
}
