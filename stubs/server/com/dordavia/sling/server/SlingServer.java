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
        /** The request's path, split at each "/". */
        String[] path;
        /** The query string's parameters, and the request's headers. */
        Map<String, String> query = new HashMap<>();
        com.sun.net.httpserver.Headers headers;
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
    private final LiveChatFunctions liveChatFunctions;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private SlingServer(int port) throws IOException {
        Path dir = Paths.get(System.getProperty("sling.server.data", "stubs/server-data"));
        data = new ServerData(dir, Paths.get(System.getProperty("sling.server.outbox", dir.resolve("sms-outbox.txt").toString())));
        liveChatFunctions = new LiveChatFunctions(data.liveChatConfiguration("live", "projectId"), data.liveChatConfiguration("archive", "projectId"));
        route("POST device/getserverconfigurations", false, this::serverConfiguration);
        route("GET device/ip", false, this::countryByIp);
        route("POST login/otp/request", false, this::requestOtp);
        route("POST login/otp", false, this::loginWithOtp);
        route("POST fcm", true, this::registerFcmToken);
        route("POST device/profile", true, this::profile);
        route("POST device/v1/updateUserProfile", true, this::updateProfile);
        route("POST device/updateUserProfilePic", true, this::updateProfilePic);
        route("POST device/updatePresenceStatus", true, this::updatePresence);
        route("GET report/*", false, this::expertActivityReport);
        route("POST device/getcatalogues", true, this::catalogues);
        route("POST user/groupconfig", true, this::groupConfig);
        route("GET device/cataloguetopics/*", true, this::catalogueTopics);
        route("POST device/getchaptertopics", true, this::chapterTopics);
        route("POST device/verifypromocode", true, this::verifyPromoCode);
        route("POST device/subscribetopromocode", true, this::subscribeToPromoCode);
        route("GET device/*/producttopicreport/*", true, this::productTopicReport);
        route("GET device/*/cataloguetopicreport/*", true, this::catalogueTopicReport);
        route("POST device/savetopicstatus", true, this::saveTopicStatus);
        route("POST device/savesessionreport", true, this::saveSessionReport);
        route("POST device/gettranslationconfig", true, this::translationConfig);
        route("POST device/gettranslation", true, this::translateBubble);
        route("DELETE api/chats", false, this::closeChat);
        route("GET device/getChatRequestConfiguration", false, this::chatRequestConfiguration);
        route("POST device/session", true, this::liveSession);
        route("POST device/session/acknowledgement", true, this::acknowledgeSession);
        route("POST device/checkSessionValidity", true, this::sessionValidity);
        route("POST device/extendSession", true, this::extendSession);
        route("POST device/conversation", true, this::sessionConversations);
        route("POST device/rating", true, this::rateSession);
        route("POST device/getfeedback", true, this::tutorFeedback);
        route("POST device/savefeedback", true, this::saveFeedback);
        route("PUT session/livesessioncount", true, this::liveSessionCount);
        // Plans and payments (payments.json)
        route("POST device/paymentConfig", true, this::paymentConfig);
        route("GET subscriptions/*/plans/*", true, this::plans);
        route("POST payment/intiate", true, this::initiatePayment);
        route("POST payment/inapppurchase", true, this::inAppPurchase);
        route("POST payment/checksum/paytm", true, this::paytmChecksum);
        route("POST device/unlockCourse", true, this::unlockCourse);
        route("POST device/subscribecatalogue", true, this::subscribeCatalogue);
        route("POST payment/gateway/initiatePayment", true, this::carrierBilling);
        route("POST payment/oredookuwaitconsentpage", true, this::carrierConsentPage);
        route("GET payment/consent/*", false, this::consentPage);
        route("POST device/getpaymenthistory", true, this::paymentHistory);
        route("POST payment/unsubscribe", true, this::unsubscribe);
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
            running.liveChatFunctions.stop();
            running.executor.shutdownNow();
            running = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1);
        Reply reply;
        try {
            // the app sets up the live-chat projects before it signs in
            liveChatFunctions.start();
            Call call = new Call();
            call.path = exchange.getRequestURI().getPath().substring(1).split("/");
            call.headers = exchange.getRequestHeaders();
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                call.query.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
            }
            // A route with * segments ("GET device/*/producttopicreport/*") takes any value in their place.
            for (String route : routes.keySet()) {
                if (!routes.containsKey(key) && route.contains("*") && key.matches(route.replace("*", "[^/]+"))) key = route;
            }
            Handler handler = routes.get(key);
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
                if (call.user != null && reply.status < 300) data.record(call.user, key);
            }
        } catch (RuntimeException e) {
            reply = new Reply(e instanceof com.google.gson.JsonParseException ? 400 : 500, error(String.valueOf(e.getMessage())));
        }
        // A String body is a web page; anything else goes out as JSON.
        boolean page = reply.body instanceof String;
        byte[] bytes = (page ? (String) reply.body : gson.toJson(reply.body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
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

    // --- Expert activity dashboard ---

    /**
     * LiveChatController.getExpertActivityUrl: report/<base64 user name>, the page ExpertWebFragment shows. It lists
     * what this server has seen the tutor do: each endpoint the tutor called, with how many times.
     */
    private Reply expertActivityReport(Call call) {
        ServerData.User user = data.user(new String(java.util.Base64.getMimeDecoder().decode(call.path[1]), StandardCharsets.UTF_8));
        if (user == null) return new Reply(404, "<html><body><p>No such expert</p></body></html>");
        StringBuilder page = new StringBuilder("<html><body><h3>Activity of ").append(user.displayName).append("</h3><table>");
        synchronized (data) {
            for (Map.Entry<String, Integer> entry : user.activity.entrySet()) {
                page.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(entry.getValue()).append("</td></tr>");
            }
        }
        return new Reply(200, page.append("</table></body></html>").toString());
    }

    // --- Catalogue and courses (course data: courses.json) ---

    /** The group of the user as courses.json lists it; a group it doesn't list is the default group -1. */
    private JsonObject group(ServerData.User user) {
        JsonObject groups = data.courses.getAsJsonObject("groups");
        return groups.has(String.valueOf(user.groupId)) ? groups.getAsJsonObject(String.valueOf(user.groupId)) : groups.getAsJsonObject("-1");
    }

    private JsonObject catalogue(int catalogueId) {
        for (JsonElement catalogue : data.courses.getAsJsonArray("catalogues")) {
            if (catalogue.getAsJsonObject().get("catalogueId").getAsInt() == catalogueId) return catalogue.getAsJsonObject();
        }
        return null;
    }

    /** CatalogueController 9149 (DeviceCatalogueResponse): the catalogues of the user's group, none when nothing changed since timeStamp. */
    private Reply catalogues(Call call) {
        JsonObject group = group(call.user), reply = new JsonObject();
        long since = call.body.has("timeStamp") ? call.body.get("timeStamp").getAsLong() : 0;
        long timeStamp = data.courses.get("timeStamp").getAsLong();
        com.google.gson.JsonArray catalogues = new com.google.gson.JsonArray();
        if (since < timeStamp) {
            for (JsonElement id : group.getAsJsonArray("catalogues")) catalogues.add(catalogue(id.getAsInt()).deepCopy());
        }
        reply.add("catalogues", catalogues);
        reply.addProperty("timeStamp", timeStamp);
        for (String flag : new String[]{"isExpertChatEnabled", "isUtterLiveChatEnabled", "isShareDialogEnabled", "isUtterNotificationsEnabled"}) {
            reply.add(flag, group.get(flag));
        }
        return new Reply(200, reply);
    }

    /** CatalogueController 9178 (GroupConfigResponse). */
    private Reply groupConfig(Call call) {
        JsonObject group = group(call.user), reply = new JsonObject();
        reply.add("isProfileMandatory", group.get("isProfileMandatory"));
        reply.add("isExpertChatEnabled", group.get("isExpertChatEnabled"));
        return new Reply(200, reply);
    }

    /** The chapters of a product with their topics (TrendCategory list), or null for a product without any. */
    private JsonElement chapters(int productId) {
        JsonElement chapters = data.courses.getAsJsonObject("chapters").get(String.valueOf(productId));
        return chapters == null ? null : chapters.deepCopy();
    }

    /** CatalogueController 9180 (CatalogueTopicsResponse): device/cataloguetopics/<catalogueId>. */
    private Reply catalogueTopics(Call call) {
        JsonObject catalogue = catalogue(Integer.parseInt(call.path[2]));
        if (catalogue == null) return new Reply(404, error("No such catalogue"));
        com.google.gson.JsonArray productChapters = new com.google.gson.JsonArray();
        for (JsonElement category : catalogue.getAsJsonArray("categories")) {
            for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products")) {
                int productId = product.getAsJsonObject().get("productId").getAsInt();
                if (chapters(productId) == null) continue;
                JsonObject productChapter = new JsonObject();
                productChapter.addProperty("productId", productId);
                productChapter.add("chapters", chapters(productId));
                productChapters.add(productChapter);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("catalogueId", catalogue.get("catalogueId").getAsInt());
        reply.add("productChapterList", productChapters);
        return new Reply(200, reply);
    }

    /** ChapterController 9150 (ProductChapter): the chapters of the product in the body. */
    private Reply chapterTopics(Call call) {
        int productId = Integer.parseInt(text(call.body, "productId"));
        if (chapters(productId) == null) return new Reply(404, error("No such product"));
        JsonObject reply = new JsonObject();
        reply.addProperty("productId", productId);
        reply.add("chapters", chapters(productId));
        return new Reply(200, reply);
    }

    // --- Organisation (promo) codes ---

    /** The id of the group whose promo code this is (any case), or null. */
    private String groupOfCode(String code) {
        for (Map.Entry<String, JsonElement> group : data.courses.getAsJsonObject("groups").entrySet()) {
            JsonElement promoCode = group.getValue().getAsJsonObject().get("promoCode");
            if (code != null && promoCode != null && code.equalsIgnoreCase(promoCode.getAsString())) return group.getKey();
        }
        return null;
    }

    /** LoginController 9146: 200 for a known code, 400 for any other. */
    private Reply verifyPromoCode(Call call) {
        String group = groupOfCode(text(call.body, "promoCode"));
        if (group == null) return new Reply(400, error("No such code"));
        JsonObject reply = new JsonObject();
        reply.addProperty("groupId", group);
        return new Reply(200, reply);
    }

    /**
     * LoginController 9147: moves the user (named by user name or contact number) into the code's group. 401 for an
     * unknown user, 400 for an unknown code, 403 when the user is in that group already.
     */
    private Reply subscribeToPromoCode(Call call) {
        ServerData.User user = data.user(text(call.body, "userName"));
        if (user == null) user = data.userByContact(text(call.body, "userName"));
        if (user == null) return new Reply(401, error("No such user"));
        // CatalogueFragment's "new catalogue" dialog sends migrate_old_group: the user stays in its group, on its current catalogues.
        boolean migrate = "migrate_old_group".equals(text(call.body, "promoCode"));
        String group = migrate ? String.valueOf(user.groupId) : groupOfCode(text(call.body, "promoCode"));
        if (group == null) return new Reply(400, error("No such code"));
        synchronized (data) {
            if (!migrate && user.groupId == Integer.parseInt(group)) return new Reply(403, error("Code already applied"));
            user.groupId = Integer.parseInt(group);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("groupId", group);
        return new Reply(200, reply);
    }

    // --- Reports ---

    /** ProductTopicReportResponse of a product: the user's topics with their status and session reports. */
    private JsonObject productReport(String userName, int catalogueId, int categoryId, int productId) {
        JsonObject progress = data.courses.getAsJsonObject("progress").getAsJsonObject(userName);
        JsonElement topics = progress == null ? null : progress.get(String.valueOf(productId));
        JsonObject report = new JsonObject();
        report.addProperty("catalogueId", catalogueId);
        report.addProperty("categoryId", categoryId);
        report.addProperty("productId", productId);
        report.add("topics", topics == null ? new com.google.gson.JsonArray() : topics.deepCopy());
        return report;
    }

    /** ProductTopicReportController 9181: device/<userName>/producttopicreport/<productId>. */
    private Reply productTopicReport(Call call) {
        if (!call.user.userName.equals(call.path[1])) return new Reply(401, error("Not this user"));
        int productId = Integer.parseInt(call.path[3]);
        for (JsonElement catalogue : data.courses.getAsJsonArray("catalogues")) {
            for (JsonElement category : catalogue.getAsJsonObject().getAsJsonArray("categories")) {
                for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products")) {
                    if (product.getAsJsonObject().get("productId").getAsInt() != productId) continue;
                    return new Reply(200, productReport(call.user.userName, catalogue.getAsJsonObject().get("catalogueId").getAsInt(),
                            category.getAsJsonObject().get("categoryId").getAsInt(), productId));
                }
            }
        }
        return new Reply(404, error("No such product"));
    }

    /** ProductTopicReportController 9187: device/<userName>/cataloguetopicreport/<catalogueId>, by category and product. */
    private Reply catalogueTopicReport(Call call) {
        if (!call.user.userName.equals(call.path[1])) return new Reply(401, error("Not this user"));
        JsonObject catalogue = catalogue(Integer.parseInt(call.path[3]));
        if (catalogue == null) return new Reply(404, error("No such catalogue"));
        com.google.gson.JsonArray categories = new com.google.gson.JsonArray();
        for (JsonElement category : catalogue.getAsJsonArray("categories")) {
            int categoryId = category.getAsJsonObject().get("categoryId").getAsInt();
            com.google.gson.JsonArray products = new com.google.gson.JsonArray();
            for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products")) {
                products.add(productReport(call.user.userName, catalogue.get("catalogueId").getAsInt(), categoryId,
                        product.getAsJsonObject().get("productId").getAsInt()));
            }
            JsonObject item = new JsonObject();
            item.addProperty("categoryId", categoryId);
            item.add("productTopicReportList", products);
            categories.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("catalogueId", catalogue.get("catalogueId"));
        reply.add("categoryTopicReportList", categories);
        return new Reply(200, reply);
    }

    // --- Bot lessons and translations ---

    /** The user's entry of a topic in the progress that the reports read (courses.json "progress"), made when missing. */
    private JsonObject topicProgress(String userName, int productId, int topicId) {
        JsonObject progress = data.courses.getAsJsonObject("progress");
        if (!progress.has(userName)) progress.add(userName, new JsonObject());
        JsonObject products = progress.getAsJsonObject(userName);
        if (!products.has(String.valueOf(productId))) products.add(String.valueOf(productId), new com.google.gson.JsonArray());
        com.google.gson.JsonArray topics = products.getAsJsonArray(String.valueOf(productId));
        for (JsonElement topic : topics) {
            if (topic.getAsJsonObject().get("topicId").getAsInt() == topicId) return topic.getAsJsonObject();
        }
        JsonObject topic = new JsonObject();
        topic.addProperty("topicId", topicId);
        topic.addProperty("topicCount", 0);
        topic.add("topicReports", new com.google.gson.JsonArray());
        topics.add(topic);
        return topic;
    }

    /** ProductTopicReportController 9154 (TopicStatusRequest): the topic's status and session; a completion (3) counts. */
    private Reply saveTopicStatus(Call call) {
        if (!call.user.userName.equals(text(call.body, "userId"))) return new Reply(401, error("Not this user"));
        int status = call.body.get("progressStatus").getAsInt();
        synchronized (data) {
            JsonObject topic = topicProgress(call.user.userName, call.body.get("productId").getAsInt(), call.body.get("topicId").getAsInt());
            topic.addProperty("status", status);
            topic.add("sessionId", call.body.get("sessionId"));
            if (status == 3) topic.addProperty("topicCount", topic.get("topicCount").getAsInt() + 1);
        }
        return new Reply(200, call.body);
    }

    /** ProductTopicReportController 9159 (SaveSessionReportRequest): the session's counts become a report of its topic. */
    private Reply saveSessionReport(Call call) {
        if (!call.user.userName.equals(text(call.body, "userName"))) return new Reply(401, error("Not this user"));
        JsonObject results = gson.fromJson(text(call.body, "results"), JsonObject.class);
        JsonObject report = new JsonObject();
        report.add("sessionId", call.body.get("sessionId"));
        report.add("sessionType", call.body.get("sessionType"));
        report.add("rightCount", results.get("rightAnswersCount"));
        report.add("wrongCount", results.get("wrongAnswersCount"));
        report.add("rightCountNormalized", results.get("rightAnswersCountNormalised"));
        report.add("timeStamp", call.body.get("reportTS"));
        synchronized (data) {
            topicProgress(call.user.userName, call.body.get("productId").getAsInt(), call.body.get("topicId").getAsInt())
                    .getAsJsonArray("topicReports").add(report);
        }
        return new Reply(200, call.body);
    }

    /** LoginController 9166 (TranslationConfigurationResponse): the languages to choose from and the first choice. */
    private Reply translationConfig(Call call) {
        JsonObject reply = new JsonObject();
        reply.add("languages", data.translations.get("languages"));
        reply.add("primaryTranslationCode", data.translations.get("primaryTranslationCode"));
        return new Reply(200, reply);
    }

    /**
     * BotController 9163 (TranslationPayload -> BubbleTranslation): the bubble of the script in the asked language,
     * described with the language's name; 422 with the bubble id when the script has no such translation.
     */
    private Reply translateBubble(Call call) {
        String bubbleId = text(call.body, "bubbleId"), code = text(call.body, "languageCode");
        JsonObject reply = new JsonObject();
        reply.addProperty("bubbleId", Long.parseLong(bubbleId));
        JsonElement script = data.translations.getAsJsonObject("scripts").get(String.valueOf(text(call.body, "scriptFileName")));
        JsonElement language = script == null ? null : script.getAsJsonObject().get(String.valueOf(code));
        String translated = language == null ? null : text(language.getAsJsonObject(), bubbleId);
        if (translated == null) return new Reply(422, reply);
        for (JsonElement known : data.translations.getAsJsonArray("languages")) {
            if (known.getAsJsonObject().get("language").getAsString().equals(code)) {
                reply.addProperty("translationDescription", "Translated to " + text(known.getAsJsonObject(), "name"));
            }
        }
        reply.addProperty("translatedText", translated);
        return new Reply(200, reply);
    }

    // --- Live chat (the cloud functions' base URL) ---

    /**
     * LiveChatController 9186: a tutor closes a learner's private chat. The x-api-key header must be the live chat
     * configuration's (config-db.json); a chat is closed once, so closing it again is a 409. The chat and its messages
     * move into the archive (LiveChatFunctions).
     */
    private Reply closeChat(Call call) {
        if (!data.liveChatApiKey().equals(call.headers.getFirst("x-api-key"))) return new Reply(403, error("Wrong API key"));
        String chatId = call.query.get("chatId");
        ServerData.User tutor = data.user(call.query.get("tutorId"));
        if (chatId == null || chatId.isEmpty() || tutor == null || tutor.role != 1) return new Reply(400, error("A chatId and a tutor's tutorId are needed"));
        if (!data.closeChat(chatId, tutor.userName)) return new Reply(409, error("The chat is closed already"));
        liveChatFunctions.close(chatId);
        JsonObject reply = new JsonObject();
        reply.addProperty("chatId", chatId);
        reply.addProperty("closedBy", tutor.userName);
        return new Reply(200, reply);
    }

    // --- Live sessions with a tutor (state in ServerData, seeded from live-sessions.json) ---

    /** CommunicationController 9131 (ChatRequestConfig), asked for while signing in, before the app sends its uid. */
    private Reply chatRequestConfiguration(Call call) {
        return new Reply(200, data.chatRequestConfiguration);
    }

    /**
     * CommunicationController 9103 (SessionRequest -> SessionResponse): 403 when the learner's plan has no live session
     * left; else the session with an available tutor, or sessionId 0 when there is none. A paired session counts as
     * used until it is dropped.
     */
    private Reply liveSession(Call call) {
        if (!call.user.userName.equals(text(call.body, "sessionRequestor"))) return new Reply(401, error("Not this user"));
        java.util.List<String> rejectors = new java.util.ArrayList<>();
        if (call.body.has("sessionRejectorList")) {
            for (JsonElement id : call.body.getAsJsonArray("sessionRejectorList")) rejectors.add(id.getAsString());
        }
        JsonObject reply = new JsonObject();
        synchronized (data) {
            int[] quota = data.liveSessionQuota.get(call.user.userName);
            if (quota == null || quota[1] >= quota[0]) return new Reply(403, error("No live sessions left"));
            ServerData.User tutor = data.availableTutor(rejectors);
            if (tutor == null) {
                reply.addProperty("sessionId", 0);
                return new Reply(200, reply);
            }
            ServerData.LiveSession session = data.openLiveSession(call.user.userName, tutor.userName,
                    text(call.body, "sessionName"), call.body.get("sessionDuration").getAsInt());
            quota[1]++;
            reply.addProperty("sessionId", session.sessionId);
            reply.addProperty("sessionAcceptorId", tutor.userName);
            reply.addProperty("startTimeStamp", session.startTimeStamp);
        }
        return new Reply(200, reply);
    }

    /** The live session named by the body's sessionId (a number or a number in a string) when the caller takes part in it. */
    private ServerData.LiveSession liveSessionOf(Call call) {
        ServerData.LiveSession session = data.liveSessions.get(call.body.get("sessionId").getAsLong());
        return session != null && (call.user.userName.equals(session.learner) || call.user.userName.equals(session.tutor)) ? session : null;
    }

    /**
     * ChatController.reportAckStatus (SessionAcknowledgement, a SessionCloseReason ordinal): 0 ACCEPTED leaves the session
     * open; 1-9 (refused, unanswered, expired, busy, cancelled, timed out) drop it, so the learner gets the session back;
     * 10 CLIENT_TERMINATED and 11 COMPLETED close it.
     */
    private Reply acknowledgeSession(Call call) {
        int status = call.body.get("sessionAckStatus").getAsInt();
        synchronized (data) {
            ServerData.LiveSession session = liveSessionOf(call);
            if (session == null) return new Reply(404, error("No such session"));
            if (status != 0 && !session.closed) {
                session.closed = true;
                session.dropped = status < 10;
                if (session.dropped) data.liveSessionQuota.get(session.learner)[1]--;
            }
        }
        return new Reply(200, call.body);
    }

    /** CommunicationController 9114 (SessionValidityResponse): valid while the session is open. */
    private Reply sessionValidity(Call call) {
        JsonObject reply = new JsonObject();
        synchronized (data) {
            ServerData.LiveSession session = liveSessionOf(call);
            if (session == null) return new Reply(404, error("No such session"));
            reply.addProperty("sessionId", session.sessionId);
            reply.addProperty("isValid", !session.closed);
        }
        return new Reply(200, reply);
    }

    /**
     * CommunicationController 9115: the learner of an open session adds sessionExtendDuration minutes to it, which uses one
     * more live session of the plan (403 when none is left).
     */
    private Reply extendSession(Call call) {
        JsonObject reply = new JsonObject();
        synchronized (data) {
            ServerData.LiveSession session = liveSessionOf(call);
            if (session == null || !call.user.userName.equals(session.learner)) return new Reply(404, error("No such session"));
            if (session.closed) return new Reply(409, error("Session closed"));
            int[] quota = data.liveSessionQuota.get(session.learner);
            if (quota[1] >= quota[0]) return new Reply(403, error("No live sessions left"));
            quota[1]++;
            session.minutes += Integer.parseInt(text(call.body, "sessionExtendDuration"));
            reply.addProperty("sessionId", session.sessionId);
            reply.addProperty("sessionDuration", session.minutes);
        }
        return new Reply(200, reply);
    }

    /** CommunicationController 9102 (SessionConversation): a side's messages when it ends the session, which closes it. */
    private Reply sessionConversations(Call call) {
        synchronized (data) {
            ServerData.LiveSession session = liveSessionOf(call);
            if (session == null) return new Reply(404, error("No such session"));
            session.conversations.put(call.user.userName, call.body.get("conversations"));
            session.closed = true;
        }
        JsonObject reply = new JsonObject();
        reply.add("sessionId", call.body.get("sessionId"));
        return new Reply(200, reply);
    }

    /** CommunicationController 9107 (Rating): the caller's rating of the other side, 1 to 5 stars. */
    private Reply rateSession(Call call) {
        synchronized (data) {
            ServerData.LiveSession session = liveSessionOf(call);
            if (session == null) return new Reply(404, error("No such session"));
            int stars = call.body.get(call.user.userName.equals(session.learner) ? "ratingByStudent" : "ratingByTutor").getAsInt();
            if (stars < 1 || stars > 5) return new Reply(400, error("A rating is 1 to 5"));
            session.ratings.put(call.user.userName, stars);
        }
        return new Reply(200, call.body);
    }

    /**
     * ChatController 9139 (GetFeedbackRequest -> TutorFeedbackResponse): getType 1 asks for the feedback that tutors gave
     * the learner otherUser, newest first, with the learner's count of held sessions.
     */
    private Reply tutorFeedback(Call call) {
        String learner = text(call.body, "otherUser");
        if (learner == null || call.body.get("getType").getAsInt() != 1) return new Reply(400, error("Unknown feedback request"));
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        int completed = 0;
        synchronized (data) {
            for (int i = data.feedback.size() - 1; i >= 0; i--) {
                if (learner.equals(text(data.feedback.get(i), "studentName"))) list.add(data.feedback.get(i));
            }
            int[] quota = data.liveSessionQuota.get(learner);
            if (quota != null) completed = quota[1];
            for (ServerData.LiveSession session : data.liveSessions.values()) {
                if (learner.equals(session.learner) && !session.closed) completed--;
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("feedbackList", list);
        reply.addProperty("completedSessionCount", completed);
        return new Reply(200, reply);
    }

    /** ChatController 9138 (TutorFeedback): the tutor of a session saves the feedback on its learner. */
    private Reply saveFeedback(Call call) {
        synchronized (data) {
            ServerData.LiveSession session = liveSessionOf(call);
            if (session == null) return new Reply(404, error("No such session"));
            if (!call.user.userName.equals(session.tutor) || !session.learner.equals(text(call.body, "studentName"))) {
                return new Reply(401, error("Not the tutor of this session"));
            }
            data.feedback.add(call.body);
        }
        return new Reply(200, call.body);
    }

    /** SubscriptionController 9185 (UpdateUserLiveSessionCountRequest): the user's count of used live sessions, as the app keeps it. */
    private Reply liveSessionCount(Call call) {
        if (!call.user.userName.equals(text(call.body, "userName"))) return new Reply(401, error("Not this user"));
        synchronized (data) {
            int[] quota = data.liveSessionQuota.get(call.user.userName);
            if (quota == null) return new Reply(404, error("No plan with live sessions"));
            quota[1] = call.body.get("completedLiveSessionCount").getAsInt();
        }
        return new Reply(200, call.body);
    }

    // --- Plans and payments (payments.json; what the server keeps of each user lives there too) ---

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The user's entries of a section of payments.json ("subscriptions", "history", "purchases"), made when missing. */
    private com.google.gson.JsonArray userList(String section, String userName) {
        if (!data.payments.has(section)) data.payments.add(section, new JsonObject());
        JsonObject users = data.payments.getAsJsonObject(section);
        if (!users.has(userName)) users.add(userName, new com.google.gson.JsonArray());
        return users.getAsJsonArray(userName);
    }

    /** A plan of any catalogue by its id, or null. */
    private JsonObject plan(String planId) {
        for (Map.Entry<String, JsonElement> catalogue : data.payments.getAsJsonObject("plans").entrySet()) {
            for (JsonElement plan : catalogue.getValue().getAsJsonObject().getAsJsonArray("planList")) {
                if (plan.getAsJsonObject().get("planId").getAsString().equals(planId)) return plan.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's subscriptions that still run; a renewing one runs on, a period of its plan's validity at a time. */
    private java.util.List<JsonObject> activeSubscriptions(String userName) {
        java.util.List<JsonObject> active = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonElement item : userList("subscriptions", userName)) {
            JsonObject subscription = item.getAsJsonObject();
            long end = subscription.get("subscriptionEndTS").getAsLong();
            long period = plan(subscription.get("planId").getAsString()).get("planValidity").getAsLong() * DAY;
            while (end < now && subscription.get("isRenewal").getAsBoolean()) {
                subscription.addProperty("subscriptionStartTS", end);
                end += period;
                subscription.addProperty("subscriptionEndTS", end);
            }
            if (end >= now) active.add(subscription);
        }
        return active;
    }

    /** The payment configuration of the user's country, else of the default country. */
    private JsonObject paymentConfiguration(ServerData.User user) {
        JsonObject configurations = data.payments.getAsJsonObject("configurations");
        return configurations.getAsJsonObject(configurations.has(user.countryCode) ? user.countryCode : text(data.countries, "defaultCountry"));
    }

    /** PaymentController 9134 (PaymentConfig): the payment methods offered to the user. */
    private Reply paymentConfig(Call call) {
        return new Reply(200, paymentConfiguration(call.user));
    }

    /**
     * SubscriptionController 9184 (ResPlanSubscriptions): subscriptions/<userName>/plans/<catalogueId>, the catalogue's
     * plans, each with the user's running subscriptions of it; isEverPaid once the user has a payment.
     */
    private Reply plans(Call call) {
        if (!call.user.userName.equals(call.path[1])) return new Reply(401, error("Not this user"));
        JsonElement plans = data.payments.getAsJsonObject("plans").get(call.path[3]);
        JsonObject reply = plans == null ? new JsonObject() : plans.getAsJsonObject().deepCopy();
        reply.addProperty("catalogueId", Integer.parseInt(call.path[3]));
        if (!reply.has("planList")) reply.add("planList", new com.google.gson.JsonArray());
        synchronized (data) {
            reply.addProperty("isEverPaid", userList("history", call.user.userName).size() > 0);
            for (JsonElement plan : reply.getAsJsonArray("planList")) {
                com.google.gson.JsonArray subscribed = new com.google.gson.JsonArray();
                for (JsonObject subscription : activeSubscriptions(call.user.userName)) {
                    if (subscription.get("planId").equals(plan.getAsJsonObject().get("planId"))) subscribed.add(subscription.deepCopy());
                }
                plan.getAsJsonObject().add("subscribedProducts", subscribed);
            }
        }
        return new Reply(200, reply);
    }

    /** A payment that the server confirmed gives the user the plan's subscription and an entry in the payment history. */
    private void grant(String userName, JsonObject plan, int paymentMethodId, String orderId, String transactionId, JsonObject ids) {
        long now = System.currentTimeMillis();
        JsonObject subscription = new JsonObject();
        subscription.add("planId", plan.get("planId"));
        subscription.add("productIds", plan.get("availbleForProducts"));
        subscription.addProperty("subscriptionStartTS", now);
        subscription.addProperty("subscriptionEndTS", now + plan.get("planValidity").getAsLong() * DAY);
        subscription.addProperty("planState", 1);
        subscription.addProperty("isRenewal", plan.has("renewal") && plan.get("renewal").getAsBoolean());
        userList("subscriptions", userName).add(subscription);
        JsonObject payment = new JsonObject();
        payment.addProperty("planId", plan.get("planId").getAsInt());
        payment.addProperty("paymentMethodId", paymentMethodId);
        payment.addProperty("transactionId", transactionId);
        double promotional = plan.get("promotionalPlanAmount").getAsDouble();
        payment.addProperty("amount", promotional > 0 ? promotional : plan.get("amount").getAsDouble());
        payment.addProperty("orderId", orderId);
        payment.addProperty("paymentTS", now);
        payment.addProperty("paymentStatus", "SUCCESS");
        for (String key : new String[]{"catalogueId", "categoryId", "productId"}) payment.add(key, ids.get(key));
        userList("history", userName).add(payment);
    }

    /** PaymentController 9182 (PurchaseRequest, PENDING): an order opened at Razorpay or Paytm, kept until its result comes. */
    private Reply initiatePayment(Call call) {
        if (!call.user.userName.equals(text(call.body, "userName"))) return new Reply(401, error("Not this user"));
        synchronized (data) {
            userList("orders", call.user.userName).add(call.body);
        }
        return new Reply(200, call.body);
    }

    /**
     * SubscriptionController 9141 (PurchaseRequest): the gateway's result as the app got it, recorded. It gives no plan, even
     * a SUCCESS: a plan comes only from an order the server opened that is paid, by a coupon it accepted (redeem) or confirmed
     * by a gateway, and no gateway is reachable here. The answer is the recorded request.
     */
    private Reply inAppPurchase(Call call) {
        if (!call.user.userName.equals(text(call.body, "userName"))) return new Reply(401, error("Not this user"));
        JsonObject plan = plan(text(call.body, "planId"));
        if (plan == null) return new Reply(404, error("No such plan"));
        synchronized (data) {
            userList("purchases", call.user.userName).add(call.body);
        }
        return new Reply(200, call.body);
    }

    /** PaytmHelper 9188: the order's parameters with the merchant's Paytm settings and their checksum (HMAC-SHA256, merchant key). */
    private Reply paytmChecksum(Call call) {
        JsonElement merchant = paymentConfiguration(call.user).get("Paytm");
        if (merchant == null) return new Reply(400, error("Paytm is not offered"));
        JsonObject reply = merchant.getAsJsonObject().deepCopy();
        for (Map.Entry<String, JsonElement> parameter : call.body.entrySet()) reply.add(parameter.getKey(), parameter.getValue());
        StringBuilder signed = new StringBuilder();
        for (String key : new java.util.TreeSet<>(reply.keySet())) signed.append(reply.get(key).getAsString()).append('|');
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(text(data.payments, "paytmMerchantKey").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            reply.addProperty("CHECKSUMHASH", java.util.Base64.getEncoder().encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, reply);
    }

    /** The unused coupon with this code, or null. */
    private JsonObject coupon(String code) {
        JsonElement coupon = data.payments.getAsJsonObject("coupons").get(String.valueOf(code));
        return coupon == null || coupon.getAsJsonObject().has("usedBy") ? null : coupon.getAsJsonObject();
    }

    /** A coupon redeemed for the user: used up, and its plan given as if paid. */
    private JsonObject redeem(Call call, JsonObject coupon, JsonObject plan) {
        JsonObject reply = new JsonObject();
        reply.addProperty("orderId", "C" + System.currentTimeMillis());
        reply.addProperty("transactionId", text(call.body, "couponCode"));
        reply.addProperty("rechargeTS", System.currentTimeMillis());
        coupon.addProperty("usedBy", call.user.userName);
        grant(call.user.userName, plan, 1, text(reply, "orderId"), text(reply, "transactionId"), call.body);
        return reply;
    }

    /** PaymentController 9135 (UnlockCourseResponse): a coupon for a plan of the body's product; 403 for any other code. */
    private Reply unlockCourse(Call call) {
        synchronized (data) {
            JsonObject coupon = coupon(text(call.body, "couponCode"));
            JsonObject plan = coupon == null ? null : plan(text(coupon, "planId"));
            if (plan == null || !plan.getAsJsonArray("availbleForProducts").contains(new com.google.gson.JsonPrimitive(Integer.parseInt(text(call.body, "productId"))))) {
                return new Reply(403, error("Invalid or expired coupon"));
            }
            JsonObject response = redeem(call, coupon, plan), couponPlan = new JsonObject(), productPlan = new JsonObject();
            couponPlan.add("planId", plan.get("planId"));
            couponPlan.add("planDescription", plan.get("planDescription"));
            couponPlan.add("planValidity", plan.get("planValidity"));
            couponPlan.add("planAmount", plan.get("amount"));
            couponPlan.add("promotionalPlanAmount", plan.get("promotionalPlanAmount"));
            com.google.gson.JsonArray plans = new com.google.gson.JsonArray(), productPlans = new com.google.gson.JsonArray();
            plans.add(couponPlan);
            productPlan.add("subscribedPlans", plans);
            productPlans.add(productPlan);
            response.add("productPlans", productPlans);
            JsonObject reply = new JsonObject();
            reply.add("couponResponse", response);
            return new Reply(200, reply);
        }
    }

    /** PaymentController 9173 (CatalogueUnlockCouponResponse): a coupon for the body's catalogue plan; 403 for any other code. */
    private Reply subscribeCatalogue(Call call) {
        synchronized (data) {
            JsonObject coupon = coupon(text(call.body, "couponCode"));
            if (coupon == null || !text(coupon, "planId").equals(text(call.body, "planId"))) return new Reply(403, error("Invalid or expired coupon"));
            JsonObject reply = redeem(call, coupon, plan(text(coupon, "planId")));
            reply.addProperty("planId", Integer.parseInt(text(coupon, "planId")));
            return new Reply(200, reply);
        }
    }

    /** A carrier billing order (CarrierBillingResponse) for the purchase request of a CarrierBillingConfig, recorded with the user's purchases. */
    private JsonObject carrierOrder(Call call, int paymentStatus) {
        JsonObject request = call.body.getAsJsonObject("purchaseRequest");
        JsonObject plan = plan(text(request, "planId")), reply = new JsonObject();
        double promotional = plan.get("promotionalPlanAmount").getAsDouble();
        reply.add("paymentMethodId", request.get("inAppPaymentGatewayType"));
        reply.addProperty("paymentStatus", paymentStatus);
        reply.addProperty("orderId", "CB" + System.currentTimeMillis());
        reply.addProperty("transactionTS", String.valueOf(System.currentTimeMillis()));
        reply.addProperty("amount", promotional > 0 ? promotional : plan.get("amount").getAsDouble());
        synchronized (data) {
            userList("purchases", call.user.userName).add(reply);
        }
        return reply;
    }

    /** CarrierBillingHelper 9174: the operator is asked to charge the user; no operator can be reached from here, so it is unpaid (FAILED). */
    private Reply carrierBilling(Call call) {
        JsonObject reply = carrierOrder(call, 2);
        reply.addProperty("errorMessage", "The operator could not charge your number");
        return new Reply(200, reply);
    }

    /** CarrierBillingHelper 9175: a PENDING order that the user is to confirm on the operator's consent page. */
    private Reply carrierConsentPage(Call call) {
        JsonObject reply = carrierOrder(call, 0);
        reply.addProperty("consentUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/payment/consent/" + text(reply, "orderId"));
        return new Reply(200, reply);
    }

    /** The operator's consent page of an order (payment/consent/<orderId>): no operator is reachable here, so nothing can be confirmed. */
    private Reply consentPage(Call call) {
        return new Reply(200, "<html><body><h3>Confirm your payment</h3><p>Order " + call.path[2]
                + "</p><p>Your operator can't be reached now; nothing was charged.</p></body></html>");
    }

    /** PaymentController 9161 (PaymentHistoryResponse): the user's confirmed payments. */
    private Reply paymentHistory(Call call) {
        JsonObject reply = new JsonObject();
        synchronized (data) {
            reply.add("paymentHistoryList", userList("history", call.user.userName).deepCopy());
        }
        return new Reply(200, reply);
    }

    /** SubscriptionController 9177 (billing base URL): the user's renewing subscription of planId renews no more; 404 when there is none. */
    private Reply unsubscribe(Call call) {
        if (!call.user.userName.equals(text(call.body, "userName"))) return new Reply(401, error("Not this user"));
        synchronized (data) {
            for (JsonObject subscription : activeSubscriptions(call.user.userName)) {
                if (subscription.get("planId").getAsString().equals(text(call.body, "planId")) && subscription.get("isRenewal").getAsBoolean()) {
                    subscription.addProperty("isRenewal", false);
                    return new Reply(200, call.body);
                }
            }
        }
        return new Reply(404, error("No renewing subscription of this plan"));
    }
}
