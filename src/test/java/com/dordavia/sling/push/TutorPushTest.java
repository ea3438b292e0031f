package com.dordavia.sling.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.service.UtterFirebaseMessagingService;
import com.dordavia.sling.session.Device;
import com.dordavia.sling.session.Peer;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes as the push service delivers them to the tutor's phone: the token, a known learner's profile changes, a log
 * pull, a support (Helpshift) message and the block of the account.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorPushTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** The push service starts the app's messaging service and hands it the message. */
    static UtterFirebaseMessagingService service() {
        return Robolectric.buildService(UtterFirebaseMessagingService.class).create().get();
    }

    /** A push of the app's own server: its type and payload value in the data's "message". */
    static void push(String type, String value) {
        JsonObject payload = new JsonObject();
        payload.addProperty("value", value);
        JsonObject message = new JsonObject();
        message.addProperty("notificationType", type);
        message.add("payload", payload);
        service().onMessageReceived(new RemoteMessage.Builder("100000000000@gcm.googleapis.com").addData("message", message.toString()).build());
    }

    /** An object of the stand-in storage: <s3.local.dir>/local-bucket/<key>. */
    static File s3(String key) {
        return new File(System.getProperty("s3.local.dir", new File(System.getProperty("java.io.tmpdir"), "s3").getPath()), "local-bucket/" + key);
    }

    @Test
    public void tokenReachesTheServerProfilePushesRefreshAKnownLearnerLogsArePulledAndABlockSignsOut() throws Exception {
        SlingServer.start();
        s3("profile/learner_meena").delete();
        File pulled = s3("logs/tutor_asha");
        for (File f : pulled.exists() ? pulled.listFiles() : new File[0]) f.delete();
        AppRunner runner = new AppRunner();
        runner.run(List.of("wait 2000"));
        // the token arrives on the first start, and goes to the server once the tutor signs in; a new one goes at once
        service().onNewToken("token-1");
        List<String> signin = Files.readAllLines(new File("scripts/runner/signin.txt").toPath());
        runner.then(signin.subList(2, signin.size()));
        assertEquals("token-1", SettingsManager.getInstance().getString("GCM_TOKEN_SENT_TO_SERVER", ""));
        service().onNewToken("token-2");
        runner.then(List.of("wait 2000"));
        assertEquals("token-2", SettingsManager.getInstance().getString("GCM_TOKEN_SENT_TO_SERVER", ""));
        // the instance id library keeps the topics asked for in its queue until Play services (none on the host) carry them
        String topics = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "");
        assertTrue(topics.contains("S!TOPIC_TUTORS") && topics.contains("S!TOPIC_UPDATE_CATALOGUE"));

        // a learner's chat request makes her known; her phone then changes her name and photo, and the server pushes each change
        Session session = new Session();
        session.setSessionId(4711);
        session.setStudentId("learner_meena");
        session.setStudentName("learner_meena");
        session.setTutorId("tutor_asha");
        session.setTrendName("Greetings");
        session.setSessionStartTime(System.currentTimeMillis());
        new Peer("learner_meena", "tutor_asha").send(4711, 1, Session.toJson(session));
        runner.then(List.of("wait 2000"));
        assertEquals("Meena", UserSession.getInstance().getDisplayName("learner_meena"));
        new Device("919000000003").post("device/v1/updateUserProfile", "{\"userName\":\"learner_meena\",\"displayName\":\"Meenu\"}");
        push("UPDATE_PROFILE", "learner_meena");
        runner.then(List.of("wait 2000"));
        assertEquals("Meenu", UserSession.getInstance().getDisplayName("learner_meena"));

        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        s3("profile/learner_meena").getParentFile().mkdirs();
        Files.write(s3("profile/learner_meena").toPath(), photo);
        push("UPDATE_PROFILE_PIC", "learner_meena");
        runner.then(List.of("wait 2000"));
        String local = UserSession.getInstance().getUser("learner_meena").getProfilePhotoPath();
        assertArrayEquals(photo, Files.readAllBytes(new File(local).toPath()));
        push("REMOVE_PROFILE_PIC", "learner_meena");
        runner.then(List.of("wait 1000"));
        assertFalse(new File(local).exists());

        // a log pull: the tutor's logs of the last day go to the storage's log folder
        push("LOG_PULL", "1");
        runner.then(List.of("wait 2000"));
        assertTrue(pulled.list().length > 0);

        // a support message with a notification part: shown, and a tap opens the app
        service().onMessageReceived(new RemoteMessage.Builder("100000000000@gcm.googleapis.com")
                .setData(Map.of("origin", "helpshift", "gcm.n.e", "1", "gcm.n.title", "Support", "gcm.n.body", "We replied to you")).build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("We replied to you", shadowOf(shown).getContentText().toString());
        assertEquals(ScrSplash.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // the account is blocked: the tutor is signed out when the inbox shows next
        push("LOGOUT_USER", "");
        Activity top = new AppRunner().run(List.of("wait 4000"));
        assertTrue(top instanceof ScrSplash);
        assertFalse(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));
        // nothing of it crashed the app (CrashReporter writes each crash there)
        String[] crashes = new File(StoragePaths.getCrashLogsDir()).list();
        assertTrue(crashes == null || crashes.length == 0);
    }
}
