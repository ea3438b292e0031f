/*
 * Builds the media preview screens directly from hand-made intent extras and inspects the views
 * they fill. The first test starts the local server and lets the app run for two seconds before
 * any preview is built. The video check expects the bare file name from the extra to come back
 * joined to a storage address. The second test writes three PNG files of widths 10, 20 and 30. It
 * checks that the image pager opens at the requested position and holds all three images.
 */
package com.dordavia.sling.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrImagePreview;
import com.dordavia.sling.ui.ScrMediaPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preview of a GIF, a streamed video and a YouTube item, as a lesson's bubbles open it once the app has its configuration. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaPreviewTest {

    @After
    public void stop() {
        // This runs after each test, including the image test, which never starts the server.
        SlingServer.stop();
    }

    /**
     * The given extras are copied into a launch intent, and setup drives the activity through
     * create, start and resume before it is returned.
     */
    private static Activity preview(Intent extras) {
        return Robolectric.buildActivity(ScrMediaPreview.class,
                new Intent(RuntimeEnvironment.getApplication(), ScrMediaPreview.class).putExtras(extras)).setup().get();
    }

    @Test
    public void previewsGifVideoAndYoutube() throws Exception {
        SlingServer.start();
        // This is only a wait, so the app can start and talk to the server before the previews are
        // built.
        new AppRunner().run(Collections.singletonList("wait 2000"));

        Activity gif = preview(new Intent().putExtra("EXTRA_IMAGE_PATH", new File("src/test/resources/media/dot.gif").getAbsolutePath())
                .putExtra("EXTRA_IS_GIF", true).putExtra("EXTRA_CAPTION", "A <b>dot</b>"));
        assertTrue(((ImageView) gif.findViewById(R.id.ivGifPreview)).getDrawable() instanceof GifDrawable);
        // The test GIF is two pixels wide, so an intrinsic width of 2 shows that the file itself
        // was decoded.
        assertEquals(2, ((ImageView) gif.findViewById(R.id.ivGifPreview)).getDrawable().getIntrinsicWidth());
        // With the GIF flag set, the still-image view stays hidden.
        assertEquals(View.GONE, gif.findViewById(R.id.ivImagePreview).getVisibility());

        Activity video = preview(new Intent().putExtra("EXTRA_VIDEO_PATH", "lesson1.mp4").putExtra("EXTRA_IS_VIDEO", true));
        // The extra held only a file name, so the full stream address here was built by the
        // activity.
        assertEquals("https://storage.example/video/lesson1.mp4", shadowOf((VideoView) video.findViewById(R.id.vvChatVideo)).getVideoURIString());

        Activity youtube = preview(new Intent().putExtra("EXTRA_VIDEO_PATH", "https://youtu.be/dQw4w9WgXcQ?t=1m5s").putExtra("EXTRA_IS_YOUTUBE_VIDEO", true));
        // A YouTube item is shown by a fragment placed in the video container. The screen must
        // also still be open after setup.
        assertNotNull(((androidx.fragment.app.FragmentActivity) youtube).getSupportFragmentManager().findFragmentById(R.id.flVideoContainer));
        assertFalse(youtube.isFinishing());
    }

    /** The collection's images, paged from the one tapped. */
    @Test
    public void pagesThroughImages() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        // Widths 10, 20 and 30 give each image a distinct intrinsic width, so the set check below
        // can tell the pages apart.
        for (int width = 10; width <= 30; width += 10) {
            File file = File.createTempFile("image", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(file.getPath());
        }
        // Position 1 asks the pager to open on the middle image.
        Activity preview = Robolectric.buildActivity(ScrImagePreview.class, new Intent(RuntimeEnvironment.getApplication(), ScrImagePreview.class)
                .putStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST", paths).putExtra("EXTRA_POSITION", 1)).setup().get();
        // The pager is the first child of the content frame, so the activity uses it directly as
        // its content view.
        ViewPager pager = (ViewPager) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        Set<Integer> widths = new HashSet<>();
        // A set is used because the pager's child order need not follow page order. Starting at
        // page 1 lays out all three pages, since ViewPager keeps one page on either side by
        // default.
        for (int i = 0; i < pager.getChildCount(); i++) widths.add(((ImageView) pager.getChildAt(i)).getDrawable().getIntrinsicWidth());
        assertEquals(new HashSet<>(Arrays.asList(10, 20, 30)), widths);
    }
}
