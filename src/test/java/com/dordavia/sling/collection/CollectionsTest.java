/*
 * Drives the signed-in app through the collection screen with Robolectric and checks the results
 * both on screen and on disk. signIn reads the shared sign-in step script, and the test appends
 * its own steps to it. AppRunner runs each step list in order and returns the activity it ends on.
 * texts reads the label of every visible row of either collection list. The one test walks the
 * audio, image and note tabs in turn, then reopens the screen to check what was kept.
 */
package com.dordavia.sling.collection;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.ShadowPhotoCamera;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrCollection;
import com.dordavia.sling.ui.ScrImagePreview;
import com.dordavia.sling.util.StoragePaths;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A tutor signs in; the app downloads the collection zips from the storage folder and unpacks them; the drawer's
 * collection lists their items, plays a clip, takes a new note and opens a chosen image and note.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CollectionsTest {

    /**
     * Wraps the lines in a new ArrayList so callers can append their own steps. The script path is
     * relative to the working directory of the test run.
     */
    static List<String> signIn() throws Exception {
        return new ArrayList<>(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
    }

    /**
     * Reads only rows currently laid out as children, so items scrolled off screen are missing.
     * The label is tvAudioName in the lvAudio list and tvNotesText in any other list.
     */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(list.getId() == R.id.lvAudio ? R.id.tvAudioName
                    : R.id.tvNotesText)).getText().toString());
        }
        return texts;
    }

    @Test
    public void tutorOpensEachCollectionFromTheZips() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        List<String> steps = signIn();
        steps.addAll(Arrays.asList("drawer", "click navCollection", "wait 1000"));
        Activity screen = runner.run(steps);
        assertTrue(screen instanceof ScrCollection);

        ListView audio = screen.findViewById(R.id.lvAudio);
        // Compared as sets because only the names count, not the order the list shows them in.
        assertEquals(new java.util.TreeSet<>(Arrays.asList("Greeting", "Numbers")), new java.util.TreeSet<>(texts(audio)));
        runner.then(Arrays.asList("click ivPlayBtn"));
        // The play click is checked through the shared player instance rather than through the
        // screen.
        assertTrue(MediaPlayerComponent.getInstance().isPlaying());
        // A clip renamed from its long-press menu keeps its extension.
        int greeting = texts(audio).indexOf("Greeting");
        // The long-press listener is called directly with the row view and its position. The index
        // from texts works as the position because texts reads the children in order.
        audio.getOnItemLongClickListener().onItemLongClick(audio, audio.getChildAt(greeting), greeting, 0);
        runner.then(Arrays.asList("click rlOptionEdit", "type etAudioName Long vowels", "click btnSaveAudio", "wait 500"));
        // Checked on disk under the app's collection folder rather than in the list, so the saved
        // file name itself is what is tested.
        assertTrue(new File(StoragePaths.getAppDir() + "/sling_collection/audio/Long vowels.wav").exists());

        TabLayout tabs = screen.findViewById(R.id.tlCollection);
        // Tab 1 holds the image grid. The wait after selecting it lets the grid lay out before it
        // is read.
        tabs.getTabAt(1).select();
        runner.then(Arrays.asList("wait 500"));
        GridView images = screen.findViewById(R.id.gvImages);
        assertEquals(2, images.getAdapter().getCount());
        // Clicking position 1 must open the preview with that same position in its EXTRA_POSITION
        // extra.
        images.performItemClick(images.getChildAt(1), 1, 0);
        screen = runner.then(Arrays.asList("wait 500"));
        assertTrue(screen instanceof ScrImagePreview);
        assertEquals(1, screen.getIntent().getIntExtra("EXTRA_POSITION", -1));
        // After back, the allow step answers the permission prompt raised by the add-image button,
        // before the capture button is clicked.
        screen = runner.then(Arrays.asList("back", "wait 500", "click ivAddImage", "wait 500", "allow", "wait 500",
                "click ivCapture", "wait 1000"));
        assertTrue(screen instanceof ScrCollection);
        // Exactly one file must land in MyCollectionImages, byte-equal to ShadowPhotoCamera's
        // picture. taken is kept for the final check after reopening.
        File[] taken = new File(StoragePaths.getAppDir() + "/sling_collection/images/MyCollectionImages").listFiles();
        assertEquals(1, taken.length);
        assertArrayEquals(ShadowPhotoCamera.picture(), Files.readAllBytes(taken[0].toPath()));

        // Tab 2 holds the notes.
        tabs.getTabAt(2).select();
        screen = runner.then(Arrays.asList("wait 500", "click ivAddNotes", "type etNoteText Bring the flash cards",
                "click btnSaveNote", "wait 500"));
        ListView notes = screen.findViewById(R.id.lvNotes);
        // The new note is listed first. A count of 3 means it joined the 2 notes that were already
        // there.
        assertEquals("Bring the flash cards", texts(notes).get(0));
        assertEquals(3, notes.getAdapter().getCount());
        // A tap on a note opens a dialog whose tvMessage shows the note's text.
        notes.performItemClick(notes.getChildAt(0), 0, 0);
        runner.then(Arrays.asList("wait 200"));
        assertEquals("Bring the flash cards",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());

        // Opened again, the collection shows the new picture first.
        screen = runner.then(Arrays.asList("back", "back", "wait 500", "drawer", "click navCollection", "wait 1000"));
        ((TabLayout) screen.findViewById(R.id.tlCollection)).getTabAt(1).select();
        runner.then(Arrays.asList("wait 500"));
        images = screen.findViewById(R.id.gvImages);
        // The grid now counts 3, the 2 images from before plus the photo. Position 0 opens the
        // preview with the taken file first in its path list.
        assertEquals(3, images.getAdapter().getCount());
        images.performItemClick(images.getChildAt(0), 0, 0);
        screen = runner.then(Arrays.asList("wait 500"));
        assertEquals(taken[0].getPath(), screen.getIntent().getStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST").get(0));
    }
}
