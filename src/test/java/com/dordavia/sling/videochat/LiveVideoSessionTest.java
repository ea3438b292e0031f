/*
 * Drives a signed-in tutor through a public video session, against the local server and the
 * Firebase app named "livechat-live". The test seeds two sessions in Firestore and a learner's
 * message in the realtime database, then runs UI scripts. Afterwards it reads the database back to
 * check the correction, the tutor's own messages and the uploaded media in the local S3 folder. db
 * and read share that app's realtime database. read is synchronous only because it idles the
 * paused main looper. SlingServer is stopped after the test.
 */
package com.dordavia.sling.videochat;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrMediaPreview;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChatConversation;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveVideoSessionTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    private static DatabaseReference db(String path) {
        // Every path here goes to the named app's database, not the default one used by the
        // sign-in.
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance("livechat-live")).getReference().child(path);
    }

    /** A public session in publicChats (type 2), as the session's organisers made it. */
    private static void session(String id, String title, int status, long sk) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("title", title);
        chat.put("type", 2);
        chat.put("status", status);
        chat.put("sk", sk);
        // The start is a minute back and the end an hour ahead, so a session is within its time
        // window when it is opened.
        chat.put("sts", System.currentTimeMillis() - 60000);
        chat.put("ets", System.currentTimeMillis() + 3600000);
        chat.put("sUrl", "dQw4w9WgXcQ");
        // With merge, fields of an existing document that are not set here are kept.
        FirebaseFirestore.getInstance(FirebaseApp.getInstance("livechat-live")).collection("publicChats").document(id).set(chat, SetOptions.merge());
    }

    /** The value at path now. */
    private static Object read(String path) {
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /**
     * The tutor opens the active session from the live video sessions, reads a learner's message, sends text, corrects
     * the learner, edits their own message, sends a photo and a picked image with captions and opens one.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void tutorTakesPartInSession() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        session("pvc1", "Grammar live", 1, 1);
        // A second session with another status and sk gives the list more than one entry.
        session("pvc0", "Past session", 3, 2);
        Map<String, Object> message = new HashMap<>();
        message.put("text", "Hello teacher");
        message.put("type", 1);
        message.put("chatFrom", 2);
        message.put("fromUser", "learner_meena");
        message.put("fdn", "Meena");
        message.put("creationTS", System.currentTimeMillis() - 30000);
        // The fixed key m1 lets the correction be read back later from a known path.
        db("publicMessages/pvc1/m1").setValue(message);

        // "allow" answers the permission request that opening the session raises.
        Activity top = runner.then(Arrays.asList("drawer", "click navLiveVideoSessions", "wait 2000", "click \"Grammar live\"", "wait 500",
                "allow", "wait 2000"));
        assertTrue(top instanceof ScrPublicVideoChatConversation);
        assertEquals(View.VISIBLE, top.findViewById(R.id.vPVC).getVisibility());

        // A send after swiping the learner's message makes a correction, and a send after swiping
        // the tutor's own message edits it; two images then follow, one from the camera and one
        // picked, each with a caption.
        runner.then(Arrays.asList("type etChatMessage Welcome all", "click ivSend", "wait 1000",
                "swipe \"Hello teacher\"", "type etChatMessage Hello, teacher", "click ivSend", "wait 500",
                "swipe \"Welcome all\"", "type etChatMessage Welcome everyone", "click ivSend", "wait 500",
                "click ivMedia", "click btnCaptureImage", "wait 1000", "allow", "wait 500", "click ivCapture", "wait 1000",
                "type etCaption Look at this", "click ivOk", "wait 2000",
                "click ivMedia", "click btnFromImages", "pick src/test/resources/media/dot.gif", "wait 1000",
                "type etCaption From the book", "click ivOk", "wait 2000"));
        Map<String, Object> corrected = (Map<String, Object>) read("publicMessages/pvc1/m1");
        // The correction is stored on the learner's message itself, with cbu set to the tutor's
        // email.
        assertEquals(Arrays.asList("Hello, teacher", "asha@example.com"), Arrays.asList(corrected.get("correctedText"), corrected.get("cbu")));
        List<String> texts = new ArrayList<>();
        // The bucket folder comes from the s3.local.dir property, or else tmp/s3, and then
        // local-bucket.
        File bucket = new File(System.getProperty("s3.local.dir", new File(System.getProperty("java.io.tmpdir"), "s3").getPath()), "local-bucket");
        for (Object sent : ((Map<String, Object>) read("publicMessages/pvc1")).values()) {
            Map<String, Object> fields = (Map<String, Object>) sent;
            // Only the tutor's messages are listed, so the learner's m1 is skipped.
            if (!"tutor_asha".equals(fields.get("fromUser"))) continue;
            // For example, the edited message gives "1 Welcome everyone (edited)"; the correction
            // adds no entry of its own.
            texts.add(fields.get("type") + " " + fields.get("text") + (Boolean.TRUE.equals(fields.get("isEdited")) ? " (edited)" : ""));
            // The database gives whole numbers back as Long, so comparing with an Integer 3 would
            // never match.
            if (Long.valueOf(3).equals(fields.get("type"))) {
                assertEquals(3L, fields.get("mediaStatus"));
                // Each image message must point to a file that was copied into the bucket.
                assertTrue(new File(bucket, "media/" + fields.get("mediaPath")).isFile());
            }
        }
        // Sorting removes the dependence on the map's key order; "1 …" sorts before "3 From…",
        // which sorts before "3 Look…".
        Collections.sort(texts);
        assertEquals(Arrays.asList("1 Welcome everyone (edited)", "3 From the book", "3 Look at this"), texts);

        // Opening an image thumbnail must show the preview with a loaded drawable.
        top = runner.then(Arrays.asList("click rlImageThumbnail", "wait 500"));
        assertTrue(top instanceof ScrMediaPreview);
        assertTrue(((ImageView) top.findViewById(R.id.ivImagePreview)).getDrawable() != null);
    }
}
