package com.dordavia.sling;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The host has no media codecs (Robolectric's media shadows know only the sources a test describes): a WAV file, or a
 * raw resource that is one, is read as the device's media framework would, its audio and length from its RIFF header,
 * by the metadata retriever and by the player ({@link Player}); other sources keep what a test tells.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowWavDecoder extends ShadowMediaMetadataRetriever {

    /** The clip's length in ms (data size / byte rate), or -1 when the source is no WAV file. */
    static long duration(String source) {
        try (InputStream in = source.startsWith("android.resource:") ? RuntimeEnvironment.getApplication().getResources()
                .openRawResource(Integer.parseInt(Uri.parse(source).getLastPathSegment())) : new FileInputStream(source)) {
            byte[] head = in.readNBytes(4096);
            String ids = new String(head, StandardCharsets.ISO_8859_1);
            ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (!ids.startsWith("RIFF") || !ids.startsWith("WAVE", 8)) return -1;
            int byteRate = 0;
            for (int at = 12; at + 8 <= head.length; at += 8 + (Math.max(0, header.getInt(at + 4)) + 1 & ~1)) {
                if (ids.startsWith("fmt ", at)) byteRate = header.getInt(at + 16);
                if (ids.startsWith("data", at)) return header.getInt(at + 4) * 1000L / byteRate;
            }
        } catch (IOException | RuntimeException e) {
            // not a readable WAV file
        }
        return -1;
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        long duration = duration(path);
        if (duration >= 0) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        }
        super.setDataSource(path);
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            long duration = duration(path);
            if (duration >= 0) addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) duration, 0));
            super.setDataSource(path);
        }
    }
}
