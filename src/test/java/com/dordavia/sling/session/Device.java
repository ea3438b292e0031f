/*
 * Signs in as a second user against the local SlingServer and then posts JSON to its endpoints.
 * The constructor asks for a code, reads it from the SMS outbox file and logs in with it. It keeps
 * the returned user name, which every later post sends as the uid header, and each post records
 * its HTTP status in status.
 */
package com.dordavia.sling.session;

import com.dordavia.sling.server.SlingServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The other person's phone: it signs in to the replacement server with the code sent by SMS, then calls its endpoints. */
public class Device {
    private static final Gson GSON = new Gson();
    /**
     * Null until the login reply arrives, so the constructor's two posts go out without a uid
     * header.
     */
    String userName;
    /** The status of the last call. */
    int status;

    public Device(String contactNo) throws Exception {
        post("login/otp/request", "{\"contactNo\":\"" + contactNo + "\"}");
        // The outbox path comes from the sling.server.outbox property, else the relative default.
        // Only the last line is read, so this request's SMS must be the newest one written.
        List<String> sms = Files.readAllLines(new File(System.getProperty("sling.server.outbox", "stubs/server-data/sms-outbox.txt")).toPath());
        // Keeps the final run of digits: a line ending "code is 4821" gives "4821". A line that
        // ends in no digit is left whole.
        String code = sms.get(sms.size() - 1).replaceAll(".*?(\\d+)$", "$1");
        JsonObject login = post("login/otp", "{\"contactNo\":\"" + contactNo + "\",\"otp\":\"" + code + "\",\"countryCode\":\"IN\"}");
        userName = login.get("userName").getAsString();
    }

    public JsonObject post(String path, String json) throws Exception {
        // The return value of SlingServer.start() is used as the port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SlingServer.start() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (userName != null) c.setRequestProperty("uid", userName);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        status = c.getResponseCode();
        // Statuses of 400 and up read the error stream, so error bodies parse too. An empty body
        // makes Gson return null.
        byte[] body = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }
}
