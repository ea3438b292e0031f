/*
 * Singleton front for chat sessions and their conversations, forwarding each call to one
 * SessionDao. Sessions pass through an in-memory map keyed by session id: lookups fill it from the
 * DAO, successful saves put the session in, and successful deletes take it out. Session writes
 * made elsewhere are not reflected in the map. Conversation reads and writes skip the map and go
 * straight to the DAO.
 */
package com.dordavia.sling.database;

import android.database.Cursor;

import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Session;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatConversationManager
{
    private static final ChatConversationManager instance = new ChatConversationManager();
    /**
     * Holds only non-null sessions, and entries leave it only through deleteSession.
     */
    private HashMap<Long, Session> sessionCache = new HashMap<Long, Session>();
    private SessionDao sessionDao = new SessionDao();

    private ChatConversationManager()
    {

    }

    public static ChatConversationManager getInstance()
    {
        return instance;
    }

    public ArrayList<Session> getSessions(String contactId)
    {
        return sessionDao.getSessionsByUser(contactId);
    }

    public Session getSession(long sessionId)
    {
        Session session = null;
        if(sessionCache.containsKey(sessionId))
        {
            session = sessionCache.get(sessionId);
        }
        else
        {
            session = sessionDao.getSessionById(sessionId);
            // A missing session is not cached, so a later call asks the DAO again and can find a
            // row saved in the meantime.
            if(session != null)
            {
                sessionCache.put(sessionId, session);
            }
        }

        return session;
    }

    public long saveSession(Session session)
    {
        if(session == null)
        {
            // A null session is rejected with the same -1 that marks a failed save below, without
            // calling the DAO.
            return -1;
        }
        long result = sessionDao.saveSession(session);
        if(result != -1)
        {
            // Cached under the session's own id, not under the value the DAO returned.
            sessionCache.put(session.getSessionId(), session);
        }

        return result;
    }

    public boolean deleteSession(long sessionId)
    {
        boolean result = sessionDao.deleteSession(sessionId);
        if(result)
        {
            sessionCache.remove(sessionId);
        }

        return result;
    }

    public Cursor getSessionCursor(long sessionId)
    {
        return sessionDao.getConversationCursor(sessionId);
    }

    public ArrayList<ChatConversation> getConversations(long sessionId)
    {
        return sessionDao.getConversationsForSession(sessionId);
    }

    public ChatConversation toConversation(Cursor cursor)
    {
        return sessionDao.toConversation(cursor);
    }

    public ChatConversation getConversation(long sessionId, long start)
    {
        return sessionDao.getConversation(sessionId, start);
    }

    public ChatConversation findConversation(String value, String queryType, long sessionId)
    {
        return sessionDao.getConversationByField(value, queryType, sessionId);
    }

    public long saveConversation(ChatConversation chatConversation, boolean isNew)
    {
        return sessionDao.saveConversation(chatConversation, isNew);
    }

    public long saveConversationRange(ChatConversation chatConversation, long sessionId, long end)
    {
        return sessionDao.updateConversation(chatConversation, sessionId, end);
    }

    public long createConversation(String value, String queryType, int state, long sessionId, long end)
    {
        return sessionDao.updateConversationStatus(value, queryType, state, sessionId, end);
    }

    public ArrayList<Long> getSessionIds()
    {
        // Returns whatever id list the DAO's deactivateActiveSessions call produces.
        return sessionDao.deactivateActiveSessions();
    }
}
