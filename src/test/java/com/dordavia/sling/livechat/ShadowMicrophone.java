package com.dordavia.sling.livechat;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The microphone, a device the host lacks: what the person says is in the recorder's output file when it stops. */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    static final String SAID = "went, not goed";

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try {
            Files.write(Paths.get(getOutputPath()), SAID.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
