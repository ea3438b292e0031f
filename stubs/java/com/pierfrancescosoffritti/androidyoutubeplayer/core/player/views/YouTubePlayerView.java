// Stand-in for android-youtube-player's YouTubePlayerView: a plain black view whose player plays nothing but keeps and reports its state.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * As a lifecycle observer it reacts to nothing, unlike the library's view, which releases its
 * player on destroy.
 */
public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {

    private final Set<YouTubePlayerListener> listeners = new LinkedHashSet<>();
    private final PlayerUiController playerUiController = new PlayerUiController();
    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            // Ignores videoId and startSeconds and reports PLAYING at once; the library's player
            // loads that video from that second.
            setState(PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void play() {
            setState(PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void pause() {
            setState(PlayerConstants.PlayerState.PAUSED);
        }
    };

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** The player needs nothing loaded, so it is ready at once. */
    public void getYouTubePlayerWhenReady(YouTubePlayerCallback callback) {
        callback.onYouTubePlayer(player);
    }

    public PlayerUiController getPlayerUiController() {
        return playerUiController;
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return listeners.add(listener);
    }

    private void setState(PlayerConstants.PlayerState state) {
        for (YouTubePlayerListener listener : new ArrayList<>(listeners)) listener.onStateChange(player, state);
    }
}
