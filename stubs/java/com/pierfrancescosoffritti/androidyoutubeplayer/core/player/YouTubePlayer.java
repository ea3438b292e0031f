// Stand-in for android-youtube-player's YouTubePlayer (10.x API not served here): load, play and pause a video.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public interface YouTubePlayer {

    void loadVideo(String videoId, float startSeconds);

    void play();

    void pause();
}
