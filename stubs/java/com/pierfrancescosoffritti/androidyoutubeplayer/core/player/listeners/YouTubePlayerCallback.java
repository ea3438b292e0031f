// Stand-in for android-youtube-player's YouTubePlayerCallback: receives the player once it is ready.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public interface YouTubePlayerCallback {

    void onYouTubePlayer(YouTubePlayer youTubePlayer);
}
