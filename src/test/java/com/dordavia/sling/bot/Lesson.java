package com.dordavia.sling.bot;

import com.dordavia.sling.server.SlingServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/** Shared by the bot tests: the lessons in the storage folder, the way to the first topic, and the server's report. */
class Lesson {
    /** The seed learner signs in, opens the learner home by its link, the course and its topic "Saying hello". */
    static final List<String> OPEN = List.of("wait 2000", "type etMobileNo 9000000003", "click btnGetOtp", "wait 3000",
            "type etVerificationCode $OTP", "click btnNext", "wait 5000", "open helpshift://app.example/home", "wait 3000",
            "click \"Everyday conversations\"", "wait 3000", "click \"Saying hello\"", "wait 6000");

    /** The S3 stand-in's folder of the configuration database's bucket. */
    static Path bucket() {
        return Paths.get(System.getProperty("s3.local.dir", System.getProperty("java.io.tmpdir") + "/s3"), "local-bucket");
    }

    /** Uploads the lesson scripts, their media and the lesson packages (src/test/resources/bot) to storage. */
    static void upload() throws IOException {
        Path from = Paths.get("src/test/resources/bot");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = bucket().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** What the replacement server reports to the learner of a topic of the course (product 101). */
    static JsonObject topicReport(int topicId) throws IOException {
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + SlingServer.start()
                + "/device/learner_meena/producttopicreport/101").openConnection();
        get.setRequestProperty("uid", "learner_meena");
        JsonObject report = new JsonParser().parse(new InputStreamReader(get.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement topic : report.getAsJsonArray("topics")) {
            if (topic.getAsJsonObject().get("topicId").getAsInt() == topicId) return topic.getAsJsonObject();
        }
        return null;
    }
}
