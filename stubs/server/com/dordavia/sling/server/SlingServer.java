// Stand-in for the app's REST server, which can't be had: a JDK HttpServer on 127.0.0.1 (port from the system
// property sling.server.port, 8089 by default) that does the work of each endpoint the app calls, with the paths,
// methods, headers and JSON of communication/ServerEndpoints and the controllers that send and read them. Every base
// URL of the configuration database (stubs/server-data/config-db.json) points here. Data directory: property
// sling.server.data (default stubs/server-data); SMS outbox: property sling.server.outbox (default
// <data>/sms-outbox.txt). Later endpoints are one route line and one method each.
package com.dordavia.sling.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SlingServer {

    /** One request: the parsed JSON body, the caller's address and the signed-in user named by the uid header. */
    static class Call {
        JsonObject body;
        String remoteAddress;
        ServerData.User user;
    }

    static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Handler {
        Reply handle(Call call) throws IOException;
    }

    private static SlingServer running;

    private final Gson gson = new Gson();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> signedInOnly = new HashMap<>();
    private final ServerData data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private SlingServer(int port) throws IOException {
        Path dir = Paths.get(System.getProperty("sling.server.data", "stubs/server-data"));
        data = new ServerData(dir, Paths.get(System.getProperty("sling.server.outbox", dir.resolve("sms-outbox.txt").toString())));
        route("POST device/getserverconfigurations", false, this::serverConfiguration);
        route("GET device/ip", false, this::countryByIp);
        route("POST login/otp/request", false, this::requestOtp);
        route("POST login/otp", false, this::loginWithOtp);
        route("POST fcm", true, this::registerFcmToken);
        route("POST device/profile", true, this::profile);
        route("POST device/v1/updateUserProfile", true, this::updateProfile);
        route("POST device/updateUserProfilePic", true, this::updateProfilePic);
        route("POST device/updatePresenceStatus", true, this::updatePresence);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    private void route(String methodAndPath, boolean signedIn, Handler handler) {
        routes.put(methodAndPath, handler);
        signedInOnly.put(methodAndPath, signedIn);
    }

    /** Starts the server on sling.server.port unless it already runs in this process; returns the port. */
    public static synchronized int start() {
        if (running == null) {
            try {
                running = new SlingServer(Integer.getInteger("sling.server.port", 8089));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.out.println("[server] listening on http://127.0.0.1:" + running.server.getAddress().getPort() + "/");
        }
        return running.server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    public static void main(String[] args) {
        start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1);
        Reply reply;
        try {
            Handler handler = routes.get(key);
            Call call = new Call();
            call.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            String uid = exchange.getRequestHeaders().getFirst("uid");
            call.user = data.hasSession(uid) ? data.user(uid) : null;
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            call.body = text.isBlank() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
            if (handler == null) {
                reply = new Reply(404, error("No such endpoint: " + key));
            } else if (signedInOnly.get(key) && call.user == null) {
                reply = new Reply(401, error("Not signed in"));
            } else {
                reply = handler.handle(call);
            }
        } catch (RuntimeException e) {
            reply = new Reply(e instanceof com.google.gson.JsonParseException ? 400 : 500, error(String.valueOf(e.getMessage())));
        }
        byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println("[server] " + key + " -> " + reply.status);
    }

    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("errorMessage", message);
        return object;
    }

    private static String text(JsonObject body, String key) {
        JsonElement element = body.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // --- App start ---

    private JsonObject countryConfigurations() {
        return data.countries.getAsJsonObject("configurations");
    }

    /** CommunicationController 9101: the configuration of the asked country, else of the default one. */
    private Reply serverConfiguration(Call call) {
        String iso = text(call.body, "countryISOCode");
        if (iso == null || !countryConfigurations().has(iso)) iso = text(data.countries, "defaultCountry");
        JsonObject reply = new JsonObject();
        reply.add("slingCountryConfiguration", countryConfigurations().get(iso));
        return new Reply(200, reply);
    }

    /** LoginController 9140 reads "country": the longest ipPrefixes entry that the caller's address starts with. */
    private Reply countryByIp(Call call) {
        String country = text(data.countries, "defaultCountry"), match = "";
        for (Map.Entry<String, JsonElement> prefix : data.countries.getAsJsonObject("ipPrefixes").entrySet()) {
            if (call.remoteAddress.startsWith(prefix.getKey()) && prefix.getKey().length() > match.length()) {
                match = prefix.getKey();
                country = prefix.getValue().getAsString();
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("country", country);
        reply.addProperty("ip", call.remoteAddress);
        return new Reply(200, reply);
    }

    // --- Sign-in ---

    /** LoginController 9169 (OTPRequest): only a 200 counts as sent. */
    private Reply requestOtp(Call call) throws IOException {
        String contactNo = text(call.body, "contactNo");
        if (contactNo == null || contactNo.isBlank()) return new Reply(400, error("contactNo is missing"));
        data.issueCode(contactNo);
        JsonObject reply = new JsonObject();
        reply.addProperty("contactNo", contactNo);
        return new Reply(200, reply);
    }

    /**
     * LoginController 9170 (LoginOTPRequest -> LoginOTPResponse). A wrong code is a 200 with isValidOTP false, which
     * the app shows as "code not matching"; a suspended user gets 401 with its userName.
     */
    private Reply loginWithOtp(Call call) {
        String contactNo = text(call.body, "contactNo"), countryCode = text(call.body, "countryCode");
        JsonObject reply = new JsonObject();
        if (!data.useCode(contactNo, text(call.body, "otp"))) {
            reply.addProperty("isValidOTP", false);
            return new Reply(200, reply);
        }
        ServerData.User user = data.userByContact(contactNo);
        boolean created = user == null;
        if (created) user = data.createUser(contactNo, countryCode);
        reply.addProperty("userName", user.userName);
        if (user.suspended) return new Reply(401, reply);
        data.openSession(user.userName);
        reply.addProperty("isValidOTP", true);
        reply.addProperty("role", user.role);
        reply.addProperty("isFirstLogin", created ? 1 : 0);
        reply.addProperty("isUserOld", created ? 0 : 1);
        reply.addProperty("isProfileMandatory", user.isProfileComplete() ? 0 : 1);
        reply.addProperty("isOtherCountry", countryCode == null || !countryConfigurations().has(countryCode));
        reply.addProperty("groupId", user.groupId);
        reply.addProperty("creationDate", user.creationDate);
        return new Reply(200, reply);
    }

    /** GcmController 9116: success is a 201 that echoes gcmToken. */
    private Reply registerFcmToken(Call call) {
        call.user.gcmToken = text(call.body, "gcmToken");
        JsonObject reply = new JsonObject();
        reply.addProperty("gcmToken", call.user.gcmToken);
        reply.addProperty("userName", call.user.userName);
        return new Reply(201, reply);
    }

    // --- Profile and presence ---

    /** CommunicationController 9132: any user's profile, as UtterUser.UserProfile reads it. */
    private Reply profile(Call call) {
        ServerData.User user = data.user(text(call.body, "userName"));
        if (user == null) return new Reply(404, error("No such user"));
        JsonObject reply = new JsonObject();
        reply.addProperty("userName", user.userName);
        reply.addProperty("userFullName", user.fullName);
        reply.addProperty("displayName", user.displayName);
        reply.addProperty("email", user.email);
        reply.addProperty("contactNo", user.contactNo);
        reply.addProperty("countryCode", user.countryCode);
        reply.addProperty("role", String.valueOf(user.role));
        reply.addProperty("statusMessage", user.statusMessage);
        reply.addProperty("institute", user.institute);
        reply.addProperty("rating", user.rating);
        return new Reply(200, reply);
    }

    /** LoginController 9127 (EditProfileDetails): 409 for another user's number, 422 for another's display name. */
    private Reply updateProfile(Call call) {
        if (!call.user.userName.equals(text(call.body, "userName"))) return new Reply(401, error("Not this user"));
        String contactNo = text(call.body, "contactNo"), displayName = text(call.body, "displayName");
        ServerData.User other = data.userByContact(contactNo);
        if (other != null && other != call.user) return new Reply(409, error("Contact number exists"));
        other = data.userByDisplayName(displayName);
        if (other != null && other != call.user) return new Reply(422, error("Display name exists"));
        synchronized (data) {
            if (contactNo != null) call.user.contactNo = contactNo;
            if (displayName != null) call.user.displayName = displayName;
            if (text(call.body, "fullName") != null) call.user.fullName = text(call.body, "fullName");
            if (text(call.body, "email") != null) call.user.email = text(call.body, "email");
            if (text(call.body, "countryISOCode") != null) call.user.countryCode = text(call.body, "countryISOCode");
        }
        return profile(call);
    }

    /** LoginController 9133 (UpdateUserProfilePic): records whether the user has a picture in storage. */
    private Reply updateProfilePic(Call call) {
        if (!call.user.userName.equals(text(call.body, "userName"))) return new Reply(401, error("Not this user"));
        call.user.isProfilePicUploaded = call.body.has("isProfilePicUploaded") ? call.body.get("isProfilePicUploaded").getAsInt() : 0;
        return new Reply(200, call.body);
    }

    /** CommunicationController 9113 (UserPresence): the 200 body is the presence the server accepted. */
    private Reply updatePresence(Call call) {
        if (!call.user.userName.equals(text(call.body, "userName"))) return new Reply(401, error("Not this user"));
        call.user.presenceStatus = call.body.has("presenceStatus") ? call.body.get("presenceStatus").getAsInt() : 0;
        JsonObject reply = new JsonObject();
        reply.addProperty("userName", call.user.userName);
        reply.addProperty("presenceStatus", call.user.presenceStatus);
        return new Reply(200, reply);
    }
}
