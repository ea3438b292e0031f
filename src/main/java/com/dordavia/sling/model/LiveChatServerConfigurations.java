package com.dordavia.sling.model;

/**
 * The two live chat servers: the live one and the archive. Read from the realtime database and
 * kept in secure settings, so it keeps a no-argument constructor and bean accessors.
 */
public class LiveChatServerConfigurations {

    LiveChatServerConfiguration live;
    LiveChatServerConfiguration archive;

    public LiveChatServerConfiguration getLive() {
        return live;
    }

    public void setLive(LiveChatServerConfiguration live) {
        this.live = live;
    }

    public LiveChatServerConfiguration getArchive() {
        return archive;
    }

    public void setArchive(LiveChatServerConfiguration archive) {
        this.archive = archive;
    }
}
