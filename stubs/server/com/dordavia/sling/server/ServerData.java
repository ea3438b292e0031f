// Part of the stand-in for the app's REST server (see SlingServer): the server's own state. Users are seeded from
// users.json, countries from countries.json (both in the data directory); users, one-time codes and sessions then
// live in memory for the life of the server. Course data (catalogues, chapters and topics, groups with their promo
// codes, learners' progress) comes from courses.json; lessons that learners take add to that progress. Translation
// languages and translated bot bubbles come from translations.json; plans and payments from payments.json.
package com.dordavia.sling.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ServerData {

    /** A user as users.json lists it; the JSON keys are the field names. Role 1 is a tutor. */
    static class User {
        String userName, contactNo, fullName, displayName, email, countryCode, statusMessage, institute, gcmToken;
        int role, groupId = -1, presenceStatus, isProfilePicUploaded;
        float rating;
        boolean suspended;
        long creationDate;
        /** What the server has seen the user do: endpoint -> calls answered with success. */
        final Map<String, Integer> activity = new java.util.TreeMap<>();

        boolean isProfileComplete() {
            return fullName != null && !fullName.trim().isEmpty() && displayName != null && !displayName.trim().isEmpty();
        }
    }

    private static class Seed {
        int defaultRole;
        List<User> users = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Path outbox;
    private final int defaultRole;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    final JsonObject countries;
    /** translations.json: the languages a learner may choose, and bot bubbles translated by script, language and bubble id. */
    final JsonObject translations;
    /** courses.json: groups (catalogues, settings, promo code), catalogues, chapters by product, progress by user. */
    final JsonObject courses;
    /**
     * payments.json: payment configuration by country, plans by catalogue, coupons, and by user the subscriptions,
     * payments (history) and purchase results (purchases, orders) that the server keeps.
     */
    final JsonObject payments;

    /** config-db.json: the configuration database, whose live chat configuration holds the functions' API key. */
    private final JsonObject configDb;
    /** Private chats that tutors closed: chat id -> the tutor. */
    private final Map<String, String> closedChats = new HashMap<>();

    ServerData(Path dir, Path outbox) throws IOException {
        this.outbox = outbox;
        configDb = read(dir.resolve("config-db.json"), JsonObject.class);
        Seed seed = read(dir.resolve("users.json"), Seed.class);
        defaultRole = seed.defaultRole;
        for (User user : seed.users) {
            // a seed user without a creation date signed up as the server started
            if (user.creationDate == 0) user.creationDate = System.currentTimeMillis();
            users.put(user.userName, user);
        }
        countries = read(dir.resolve("countries.json"), JsonObject.class);
        translations = read(dir.resolve("translations.json"), JsonObject.class);
        courses = read(dir.resolve("courses.json"), JsonObject.class);
        payments = read(dir.resolve("payments.json"), JsonObject.class);
        readLiveSessionData(read(dir.resolve("live-sessions.json"), JsonObject.class));
    }

    private <T> T read(Path file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        }
    }

    synchronized User user(String userName) {
        return userName == null ? null : users.get(userName);
    }

    synchronized User userByContact(String contactNo) {
        for (User user : users.values()) {
            if (contactNo != null && contactNo.equals(user.contactNo)) return user;
        }
        return null;
    }

    synchronized User userByDisplayName(String displayName) {
        for (User user : users.values()) {
            if (displayName != null && displayName.equalsIgnoreCase(user.displayName)) return user;
        }
        return null;
    }

    /** A new user with an incomplete profile and the data file's default role. */
    synchronized User createUser(String contactNo, String countryCode) {
        User user = new User();
        do {
            user.userName = String.format("u%08x", random.nextInt());
        } while (users.containsKey(user.userName));
        user.contactNo = contactNo;
        user.countryCode = countryCode;
        user.role = defaultRole;
        user.creationDate = System.currentTimeMillis();
        users.put(user.userName, user);
        return user;
    }

    /** Issues a new code for the number, replacing any earlier one, and sends it as an SMS would. */
    synchronized void issueCode(String contactNo) throws IOException {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(contactNo, code);
        String sms = "to " + contactNo + ": Your verification code is " + code + "\n";
        System.out.print("[sms] " + sms);
        Files.writeString(outbox, sms, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** True when the code is the one last issued for the number; a matched code is used up. */
    synchronized boolean useCode(String contactNo, String code) {
        if (code == null || !code.equals(codes.get(contactNo))) return false;
        codes.remove(contactNo);
        return true;
    }

    /** The app sends the user name that the login answered back in its uid header; that is the session. */
    synchronized void openSession(String userName) {
        sessions.add(userName);
    }

    synchronized boolean hasSession(String userName) {
        return userName != null && sessions.contains(userName);
    }

    synchronized void record(User user, String endpoint) {
        user.activity.merge(endpoint, 1, Integer::sum);
    }

    String liveChatApiKey() {
        return liveChatConfiguration("live", "xApiKey");
    }

    /** A value of the live chat configuration's live or archive side (config-db.json). */
    String liveChatConfiguration(String side, String key) {
        return configDb.getAsJsonObject("1").getAsJsonObject("production").getAsJsonObject("liveChatServerConfiguration")
                .getAsJsonObject(side).get(key).getAsString();
    }

    /** False when the chat was closed before. */
    synchronized boolean closeChat(String chatId, String tutor) {
        return closedChats.putIfAbsent(chatId, tutor) == null;
    }

    // --- Live sessions with a tutor (live-sessions.json: chat request configuration, learners' live-session quota and
    // use, feedback that tutors gave before) ---

    /** A live session the server paired: its learner and tutor (user names) and its length in minutes. */
    static class LiveSession {
        long sessionId, startTimeStamp;
        String learner, tutor, topic;
        int minutes;
        /** Closed by an acknowledgement other than ACCEPTED or by a side's conversation upload; dropped: never held. */
        boolean closed, dropped;
        final Map<String, Integer> ratings = new HashMap<>();
        final Map<String, com.google.gson.JsonElement> conversations = new HashMap<>();
    }

    JsonObject chatRequestConfiguration;
    /** By learner: how many live sessions the plan gives, and how many were used. */
    final Map<String, int[]> liveSessionQuota = new HashMap<>();
    final Map<Long, LiveSession> liveSessions = new HashMap<>();
    /** TutorFeedback as the app sends it (feedBack in Base64), newest last. */
    final List<JsonObject> feedback = new ArrayList<>();
    private long nextSessionId;

    private void readLiveSessionData(JsonObject live) {
        chatRequestConfiguration = live.getAsJsonObject("chatRequestConfiguration");
        nextSessionId = live.get("firstSessionId").getAsLong();
        for (Map.Entry<String, com.google.gson.JsonElement> entry : live.getAsJsonObject("liveSessions").entrySet()) {
            JsonObject quota = entry.getValue().getAsJsonObject();
            liveSessionQuota.put(entry.getKey(), new int[]{quota.get("quota").getAsInt(), quota.get("used").getAsInt()});
        }
        for (com.google.gson.JsonElement item : live.getAsJsonArray("feedback")) {
            JsonObject seeded = item.getAsJsonObject().deepCopy();
            seeded.addProperty("feedBack", java.util.Base64.getEncoder().encodeToString(
                    seeded.get("feedBack").getAsString().getBytes(StandardCharsets.UTF_8)));
            feedback.add(seeded);
        }
    }

    /** A tutor whom the data shows available (not suspended, presence AVAILABLE), not a rejector, in no open session. */
    synchronized User availableTutor(List<String> rejectors) {
        for (User user : new java.util.TreeMap<>(users).values()) {
            if (user.role != 1 || user.suspended || user.presenceStatus != 1 || rejectors.contains(user.userName)) continue;
            boolean busy = false;
            for (LiveSession session : liveSessions.values()) busy |= !session.closed && user.userName.equals(session.tutor);
            if (!busy) return user;
        }
        return null;
    }

    synchronized LiveSession openLiveSession(String learner, String tutor, String topic, int minutes) {
        LiveSession session = new LiveSession();
        session.sessionId = nextSessionId++;
        session.startTimeStamp = System.currentTimeMillis();
        session.learner = learner;
        session.tutor = tutor;
        session.topic = topic;
        session.minutes = minutes;
        liveSessions.put(session.sessionId, session);
        return session;
    }
}
