/*
 * Damages the tutor's collection zips in storage before sign-in, then checks the two ways the app
 * fetches them again. doc.zip is deleted and images.zip is cut to 200 bytes. After sign-in, audio
 * is still unpacked, the cut zip stays in the collection folder and doc is absent. Restoring both
 * files and idling the main looper for just over a minute brings doc back. Firing the daily job
 * alarm unpacks images, after which the collection counts as ready.
 */
package com.dordavia.sling.collection;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;
import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.receiver.DailyJobAlarmReceiver;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Collection zips that did not arrive whole: a missing zip is fetched again a minute after the failure, and a zip
 * that could not be unpacked is fetched again and unpacked by the daily job.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PendingDownloadsTest {

    @Test
    public void failedAndBrokenZipsAreFetchedAgain() throws Exception {
        // the tutor's collections in storage, which the S3 stand-in fills from stubs/storage when first used
        File storage = new File(new AmazonS3Client(null, null, null).getUrl("local-bucket", "tutorCollections").getPath());
        File doc = new File(storage, "doc.zip");
        File images = new File(storage, "images.zip");
        // Both originals are read before any damage so they can be written back later.
        byte[] docZip = Files.readAllBytes(doc.toPath());
        byte[] imagesZip = Files.readAllBytes(images.toPath());
        doc.delete();
        // Keeping only the first 200 bytes leaves a zip that cannot be unpacked. Arrays.copyOf
        // would pad with zeros if the original were shorter.
        Files.write(images.toPath(), Arrays.copyOf(imagesZip, 200));
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(CollectionsTest.signIn());
        String collection = StoragePaths.getAppDir() + "/sling_collection/";
        // Audio is unpacked even though the two other zips failed.
        assertTrue(new File(collection + "audio/Greeting.wav").exists());
        assertTrue("a zip it could not unpack stays", new File(collection + "images.zip").exists());
        assertFalse(new File(collection + "doc").exists());

        Files.write(images.toPath(), imagesZip);
        Files.write(doc.toPath(), docZip);
        // The files are restored first so the retry finds them. Idling 61 seconds of main-looper
        // time is what lets the one-minute retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        runner.then(Arrays.asList("wait 1000"));
        assertTrue(new File(collection + "doc/greetings.txt").exists());
        // Still not ready, because the broken images zip is left for the daily job.
        assertFalse(CollectionController.getInstance().isCollectionReady());

        // Only alarms whose saved intent targets DailyJobAlarmReceiver are fired, so other
        // scheduled alarms do not run here.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(DailyJobAlarmReceiver.class.getName())) {
                alarms.fireAlarm(alarm);
            }
        }
        runner.then(Arrays.asList("wait 1000"));
        // thanks.png can only exist once images.zip has been fetched whole and unpacked.
        assertTrue(new File(collection + "images/Greetings/thanks.png").exists());
        assertTrue(CollectionController.getInstance().isCollectionReady());
    }
}
