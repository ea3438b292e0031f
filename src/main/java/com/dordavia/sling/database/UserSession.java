package com.dordavia.sling.database;

import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;

/**
 * The signed-in user's name, which is also the user's id on the servers, and the profiles of the
 * users met so far, keyed by lowercased id. Each profile is kept in settings under "USER_" plus
 * that key.
 */
public class UserSession {
    private static final UserSession instance = new UserSession();

    private String userName;
    private final HashMap<String, UtterUser> users = new HashMap<>();

    /**
     * Starts with the chat server user name stored at login, so a signed-in user is known again
     * after a restart.
     */
    private UserSession() {
        String storedName = SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", "");
        userName = StringUtils.isNullOrEmpty(storedName) ? null : storedName;
    }

    public static UserSession getInstance() {
        return instance;
    }

    /**
     * Null while nobody is signed in.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public UtterUser getCurrentUser() {
        return userName == null ? null : getUser(userName);
    }

    /**
     * Null for a user never saved.
     */
    public synchronized UtterUser getUser(String id) {
        if (id == null) {
            return null;
        }
        String key = id.toLowerCase();
        UtterUser user = users.get(key);
        if (user == null) {
            UtterUser stored = SettingsManager.getInstance().getObject("USER_" + key, UtterUser.class);
            if (stored != null) {
                user = copyOf(stored);
                users.put(key, user);
            }
        }
        return user;
    }

    public boolean userExists(String id) {
        return getUser(id) != null;
    }

    public synchronized void saveUser(UtterUser user) {
        String key = user.getId().toLowerCase();
        users.put(key, user);
        SettingsManager.getInstance().putObject("USER_" + key, copyOf(user));
    }

    /**
     * Adds a user met for the first time and asks the server for the profile, which arrives as
     * event 9132 in CommunicationController.
     */
    public void loadUser(String id) {
        if (StringUtils.isNullOrEmpty(id)) {
            return;
        }
        if (!userExists(id)) {
            saveUser(new UtterUser(id));
        }
        CommunicationController.getInstance().fetchUserProfile(id);
    }

    /**
     * The user's display name, or the id itself while the profile has none.
     */
    public String getDisplayName(String id) {
        UtterUser user = getUser(id);
        if (user != null && StringUtils.isNotBlank(user.getDisplayName())) {
            return user.getDisplayName();
        }
        return id;
    }

    public String getEmail() {
        UtterUser user = getCurrentUser();
        return user == null ? null : user.getUserEmail();
    }

    public String getPhoneNumber() {
        UtterUser user = getCurrentUser();
        return user == null ? null : user.getContactNo();
    }

    /**
     * A copy holding only the profile fields, built through the constructor so that the copy's
     * own download runnable exists. Stored users are written and read back as such copies.
     */
    private static UtterUser copyOf(UtterUser user) {
        UtterUser copy = new UtterUser(user.getId(), user.getFullName(), user.getPresence(), user.getUserEmail(),
                user.getUserRole(), user.getStatusMessage(), user.getContactNo(), user.getRating(),
                user.isProfileFetched(), user.getProfilePhotoPath(), user.getCountryISOCode(), user.getDisplayName());
        copy.setInstitute(user.getInstitute());
        return copy;
    }
}
