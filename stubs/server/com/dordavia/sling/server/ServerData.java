// Part of the stand-in for the app's REST server (see SlingServer): the server's own state. Users are seeded from
// users.json, countries from countries.json (both in the data directory); users, one-time codes and sessions then
// live in memory for the life of the server.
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

    ServerData(Path dir, Path outbox) throws IOException {
        this.outbox = outbox;
        Seed seed = read(dir.resolve("users.json"), Seed.class);
        defaultRole = seed.defaultRole;
        for (User user : seed.users) {
            users.put(user.userName, user);
        }
        countries = read(dir.resolve("countries.json"), JsonObject.class);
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
}
