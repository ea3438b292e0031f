package com.dordavia.sling.bot;

import android.database.Cursor;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.BotDownloadController;
import com.dordavia.sling.database2.MasterDatabase;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.util.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The lesson packages of the learner's course: downloaded from storage one after the other when the catalogue comes,
 * unzipped and recorded; a package, or a lesson's script, is downloaded again after a push asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LessonPackageTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** The recorded packages, in the order of their downloads: name, state and whether one is asked for again. */
    private static List<String> packages() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = MasterDatabase.getInstance().rawQuery(
                "select packageName, downloadState, reDownloadRequired from downloaded_bot_package order by downloadID", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
        }
        return rows;
    }

    @Test
    public void packagesDownloadedInOrderAndAgainOnPush() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Lesson.OPEN.subList(0, 7));

        // the catalogue's topics, in order, each package completed (2)
        List<String> all = List.of("saying_hello", "greetings_test", "weather", "opening_a_meeting", "phone_calls",
                "present_simple", "present_test", "a_and_an", "the");
        List<String> done = new ArrayList<>();
        for (String name : all) done.add(name + " 2 0");
        assertEquals(done, packages());
        File image = new File(StoragePaths.getAppDir(), "bots/images/sunrise.png");
        File script = new File(StoragePaths.getAppDir(), "bots/scripts/weather");
        assertTrue(image.exists());
        assertTrue(BotController.readDecryptedScript(script.getPath()).contains("tell a tutor about the weather"));

        // a push asks for the first lesson's package again: the download queue takes it at the app's next start
        image.delete();
        Lesson.push("RE_DOWNLOAD_BOT_ZIP", "saying_hello");
        runner.then(List.of("wait 500"));
        assertEquals("saying_hello 2 1", packages().get(0));
        BotDownloadController.getInstance().startNextDownload(null); // as UtterApp.onCreate does, storage allowed
        runner.then(List.of("wait 2000"));
        done.remove(0);
        done.add("saying_hello 2 0");
        assertEquals(done, packages());
        assertTrue(image.exists());

        // the lesson's script changes in storage and a push asks for it again; a bot push then opens the lesson
        Path stored = Lesson.bucket().resolve("bots/scripts/saying_hello.json");
        Files.writeString(stored, Files.readString(stored).replace("Hello! Today", "Hello again! Today"));
        Lesson.push("RE_DOWNLOAD_BOT_FILE", "saying_hello.json");
        Lesson.push("BOT_SESSION", "{\"catalogueId\":1,\"categoryId\":11,\"trendId\":10101,\"title\":\"Saying hello\","
                + "\"message\":\"Your next lesson is ready\"}");
        ScrBotChatConversation lesson = (ScrBotChatConversation) runner.then(List.of("wait 500", "notification", "wait 3000"));
        assertEquals("Hello again! Today we practise saying hello.", lesson.conversations.get(0).getText());
    }
}
