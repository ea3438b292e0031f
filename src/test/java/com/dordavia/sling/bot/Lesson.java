package com.dordavia.sling.bot;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.service.UtterFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Shared by the bot tests: the storage folder of the lessons, the way to the first topic, a bubble's menu, pushes, and
 * the server's report.
 */
class Lesson {
    /** The seed learner signs in, opens the learner home by its link, the course and its topic "Saying hello". */
    static final List<String> OPEN = List.of("wait 2000", "type etMobileNo 9000000003", "click btnGetOtp", "wait 3000",
            "type etVerificationCode $OTP", "click btnNext", "wait 5000", "open helpshift://app.example/home", "wait 3000",
            "click \"Everyday conversations\"", "wait 3000", "click \"Saying hello\"", "wait 6000");

    /** The S3 stand-in's folder of the configuration database's bucket. */
    static Path bucket() {
        return Paths.get(System.getProperty("s3.local.dir", System.getProperty("java.io.tmpdir") + "/s3"), "local-bucket");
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

    /** The shown text view with this text, or null. */
    static TextView text(View root, String text) {
        return AppRunner.text(root, text);
    }

    /** The person taps a word of the bubble with this text and picks an item of the menu that opens on the word. */
    static void pick(AppRunner runner, Activity lesson, String bubble, String word, int item) throws Exception {
        TextView view = text(lesson.getWindow().getDecorView(), bubble);
        int offset = view.getText().toString().indexOf(word) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        runner.then(List.of("wait 300"));
        // the menu is a popup window of its own, out of the screen's views: its item is picked on the menu
        Object holder = ((RecyclerView) lesson.findViewById(R.id.rvBotChat)).findContainingViewHolder(view);
        Field menu = holder.getClass().getDeclaredField("popupMenu");
        menu.setAccessible(true);
        ((PopupMenu) menu.get(holder)).getMenu().performIdentifierAction(item, 0);
    }

    /** A push of this type, as the push service hands it to the app. */
    static void push(String type, String value) {
        JsonObject payload = new JsonObject();
        payload.addProperty("value", value);
        JsonObject push = new JsonObject();
        push.addProperty("notificationType", type);
        push.add("payload", payload);
        Robolectric.setupService(UtterFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("learner_meena").addData("message", push.toString()).build());
    }
}
