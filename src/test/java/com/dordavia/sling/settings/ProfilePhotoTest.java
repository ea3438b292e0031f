/*
 * Tests the profile photo flow across two app sessions. A generated 300x200 single-colour PNG is
 * picked from the gallery, cropped and uploaded, and the name is then edited. The app restarts
 * with the local copy deleted, and finally the photo is removed. File-backed object storage is
 * inspected directly through s3Object, and its bytes are compared with the file at the current
 * user's profile photo path. The second AppRunner runs no sign-in script, so it relies on the
 * session surviving the restart.
 */
package com.dordavia.sling.settings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrSettings;
import com.dordavia.sling.ui.livechat.ScrLiveChats;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfilePhotoTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void tutorSetsAPhotoFromTheGalleryAndANameSeesThemAfterARestartAndRemovesThePhoto() throws Exception {
        SlingServer.start();
        File picked = File.createTempFile("gallery", ".png");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A solid colour means the centre pixel of the cropped, rescaled photo should still carry
        // it, which the pixel check after the restart relies on.
        image.eraseColor(Color.rgb(200, 60, 40));
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Removing any earlier object first makes the later isFile check prove that this run
        // uploaded the photo.
        s3Object("profile/tutor_asha").delete();
        AppRunner runner = new AppRunner();
        List<String> steps = new ArrayList<>(Files.readAllLines(new File("scripts/runner/signin.txt").toPath()));
        // the drawer's header opens the profile editor; the photo comes from the gallery and is cropped
        steps.addAll(List.of("drawer", "click rlProfileHeader", "wait 1000", "click btnUpdatePhoto", "allow", "click btnUpdatePhoto",
                "click btnFromGallery", "pick " + picked, "wait 2000", "click ivTick", "wait 3000"));
        Activity top = runner.run(steps);
        assertTrue(top instanceof ScrSettings);
        File uploaded = s3Object("profile/tutor_asha");
        assertTrue(uploaded.isFile());
        // The path stored in the session must hold exactly the uploaded bytes, so the local copy
        // is the one that was sent.
        File local = new File(UserSession.getInstance().getCurrentUser().getProfilePhotoPath());
        assertArrayEquals(Files.readAllBytes(uploaded.toPath()), Files.readAllBytes(local.toPath()));
        assertTrue(((ImageView) top.findViewById(R.id.ivProfile)).getDrawable() instanceof BitmapDrawable);

        // (the seed user name "Asha" is shorter than the editor allows)
        top = runner.then(List.of("type etFullName Asha Verma Rao", "type etUserName ashaverma", "click btnUpdate", "wait 2000"));
        assertTrue(top instanceof ScrLiveChats);
        assertEquals("Asha Verma Rao", EditProfileTest.serverProfile("tutor_asha").get("userFullName").getAsString());

        // after a restart the settings fetch the profile, and the photo comes back from storage
        assertTrue(local.delete());
        runner = new AppRunner();
        // A fresh runner starts from launch without the sign-in script, dismisses the got-it
        // prompt, and reaches settings through the drawer.
        top = runner.run(List.of("wait 2000", "click btnGotIt", "wait 1000", "drawer", "click navSettings", "wait 3000"));
        assertTrue(top instanceof ScrSettings);
        assertEquals("Asha Verma Rao", ((TextView) top.findViewById(R.id.tvProfDet1)).getText().toString());
        assertArrayEquals(Files.readAllBytes(uploaded.toPath()), Files.readAllBytes(local.toPath()));
        Bitmap shown = ((BitmapDrawable) ((ImageView) top.findViewById(R.id.ivProfile)).getDrawable()).getBitmap();
        // The channel distances are summed, so a pixel of (203, 58, 41) gives 3 + 2 + 1 = 6 and
        // passes, while one channel off by 10 fails.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // the picked colour, give or take the stored format's rounding
        assertTrue(Math.abs(Color.red(pixel) - 200) + Math.abs(Color.green(pixel) - 60) + Math.abs(Color.blue(pixel) - 40) < 10);

        // Removal goes back from settings, reopens the editor from the drawer header and confirms,
        // after which the server object and the local file must both be gone.
        top = runner.then(List.of("back", "wait 1000", "drawer", "click rlProfileHeader", "wait 1000", "click btnUpdatePhoto", "click btnRemovePhoto",
                "click btnPositive", "wait 2000"));
        // uploaded is the File resolved before removal, so this checks the same bucket path that
        // held the object.
        assertFalse(uploaded.exists());
        assertFalse(local.exists());
    }

    /** The stand-in storage keeps an object as <s3.local.dir>/<bucket>/<key>. */
    private static File s3Object(String key) {
        // The root comes from the s3.local.dir system property, defaulting to an s3 folder under
        // java.io.tmpdir.
        File root = new File(System.getProperty("s3.local.dir", new File(System.getProperty("java.io.tmpdir"), "s3").getPath()));
        File[] buckets = root.listFiles();
        // Each bucket directory is searched for the key, and the first that holds it wins. If
        // listFiles returns null because the root is missing, or no bucket has the key, the method
        // returns root/key without checking it.
        for (int i = 0; buckets != null && i < buckets.length; i++) {
            if (new File(buckets[i], key).exists()) return new File(buckets[i], key);
        }
        return new File(root, key);
    }
}
